package com.ralnevio.facesdk;

import org.junit.After;
import org.junit.Before;

import faceservice.FaceServiceStub;

/**
 * Tests whose host has initialised the SDK and pointed it at a running face service stand-in.
 */
abstract class ServiceHostTest {
    FaceSdkCore sdk;
    FaceServiceStub service;

    @Before
    public void startHost() throws Exception {
        sdk = TestHost.initialisedSdk();
        service = FaceServiceStub.start();
        sdk.setServiceUrl(service.getUrl());
    }

    @After
    public void stopHost() {
        service.stop();
        sdk.deinitialize();
    }
}
