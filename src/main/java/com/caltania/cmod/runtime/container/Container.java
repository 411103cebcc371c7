package com.caltania.cmod.runtime.container;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One container of the Wine runtime: a root folder that is the Wine user's home, holding the
 * prefix (.wine, with drive_c) and the Desktop folder of its .desktop launchers. Its settings are
 * kept as JSON in the root's .container file.
 */
public class Container {
    /** The settings file inside the root folder. */
    public static final String DATA_FILE = ".container";

    private final int id;
    private final File rootDir;
    private String name;
    private String wineVersion = "";

    public Container(int id, File rootDir) {
        this.id = id;
        this.rootDir = rootDir;
        this.name = "Container-" + id;
    }

    public int getId() {
        return id;
    }

    public File getRootDir() {
        return rootDir;
    }

    /** The folder of the container's .desktop launchers (the Wine user's ~/Desktop). */
    public File getDesktopDir() {
        return new File(rootDir, "Desktop");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The installed Wine (or Proton) content the container runs, as ContentsManager names it. */
    public String getWineVersion() {
        return wineVersion;
    }

    public void setWineVersion(String wineVersion) {
        this.wineVersion = wineVersion;
    }

    /** Reads the settings saved in the root's .container file. */
    void loadData() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(rootDir, DATA_FILE).toPath()), StandardCharsets.UTF_8));
        name = data.optString("name", name);
        wineVersion = data.optString("wineVersion", "");
    }

    /** Writes the settings to the root's .container file. */
    public void saveData() {
        try {
            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("name", name);
            data.put("wineVersion", wineVersion);
            rootDir.mkdirs();
            Files.write(new File(rootDir, DATA_FILE).toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("Unable to save container " + id, e);
        }
    }
}
