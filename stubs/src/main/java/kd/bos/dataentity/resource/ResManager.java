// Stand-in of the host platform (not the platform): texts in the user's language; one language here, so the text
// given is the text shown.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
