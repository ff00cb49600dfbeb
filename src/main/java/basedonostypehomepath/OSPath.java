package basedonostypehomepath;

import java.io.File;

public class OSPath {

    /**
     * The user's home folder, ending in the file separator so that a file name can be appended.
     */
    public static String basedOSTypeHomePath() {

        return System.getProperty("user.home") + File.separator;

    }

}
