/*
 * Rewrites the ORMLite table config at a path relative to the working directory, and only when the
 * file already exists there.
 */
package ru.melsatix.android.model.ormlite;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Generates "ormlite_config.txt" file located at "app/src/main/res/raw/"
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    public static void main(String... args) throws SQLException, IOException {
        File file = new File("./app/src/main/res/raw/ormlite_config.txt");
        // A missing file stops the run without creating one, so it must be run from the directory
        // that contains app.
        if (!file.exists()) {
            System.out.println("File ormlite_config.txt not found");
            return;
        }
        writeConfigFile(file);
    }
}
