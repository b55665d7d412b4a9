// Stand-in of the host platform (not the platform): sends calls of control methods to the client; the view records
// them (show prints them).
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
