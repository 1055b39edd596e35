/*
 * Bridges to the native liveness core through reflection. The constructor first confirms that
 * NativeWrapper can be loaded, then creates the one instance held in nativeWrapper. process
 * invokes that instance's Process method and copies the code, response and data fields of the
 * returned object into a DetectorResponse.
 */
package face.detection;

import android.content.Context;

import com.ralnevio.liveness.NativeWrapper;

import reflection.ReflectionUtils;

import logging.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class NativeLivenessLoader {
    private Object nativeWrapper;

    protected NativeLivenessLoader() {
        try {
            // touching the class fails when Liveness Core is not bundled
            int marker = NativeWrapper.a;
        } catch (NoClassDefFoundError exception) {
            // A missing class shows up as NoClassDefFoundError on first access and is rethrown as
            // a NullPointerException carrying a readable message.
            throw new NullPointerException("Liveness Core is absent. You should include Liveness Core to your project.");
        }

        try {
            Constructor<NativeWrapper> constructor = NativeWrapper.class.getConstructor();
            nativeWrapper = constructor.newInstance();
        } catch (IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
            // These failures are only logged, leaving nativeWrapper null.
            Logger.error(e);
        }
    }

    /**
     * Runs a command through the native Process method.
     * The command is 1-based here and is passed on 0-based; 0 is rejected.
     */
    DetectorResponse process(int cmd, byte[] data, String parameter) {
        Method method = ReflectionUtils.findMethod(nativeWrapper, "Process", Context.class, int.class, byte[].class, String.class);
        if (cmd == 0) {
            throw new NullPointerException();
        }
        // For example, cmd 1 becomes 0; negative values are not rejected and shift the same way.
        int flCmd = cmd - 1;
        Object resp = ReflectionUtils.invokeMethod(nativeWrapper, method, null, flCmd, data, parameter);

        DetectorResponse response = new DetectorResponse();
        Field code, responseStr, respData;
        try {
            code = resp.getClass().getField("code");
            responseStr = resp.getClass().getField("response");
            respData = resp.getClass().getField("data");

            response.code = (Integer) code.get(resp);
            response.response = (String) responseStr.get(resp);
            response.data = (byte[]) respData.get(resp);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // All three fields are looked up before any is read, so one missing field leaves the
            // response without any native values.
            e.printStackTrace();
        }
        return response;
    }
}
