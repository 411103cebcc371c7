package com.caltania.cmod.runtime.container;

import android.content.Context;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * The containers kept under the app's files folder (containers/&lt;id&gt;), and the .desktop
 * launchers in their Desktop folders. The list is read when the manager is made.
 */
public class ContainerManager {
    private final File containersDir;
    private final ArrayList<Container> containers = new ArrayList<>();

    public ContainerManager(Context context) {
        containersDir = new File(context.getFilesDir(), "containers");
        File[] dirs = containersDir.listFiles(File::isDirectory);
        if (dirs == null) return;
        for (File dir : dirs) {
            // Folders without a numeric name or a readable .container file are not containers.
            try {
                Container container = new Container(Integer.parseInt(dir.getName()), dir);
                container.loadData();
                containers.add(container);
            } catch (NumberFormatException | IOException | JSONException ignored) {
            }
        }
        containers.sort(Comparator.comparingInt(Container::getId));
    }

    public ArrayList<Container> getContainers() {
        return containers;
    }

    /** The container with this id, or null. */
    public Container getContainerById(int id) {
        for (Container container : containers) {
            if (container.getId() == id) return container;
        }
        return null;
    }

    private int nextId() {
        int max = 0;
        for (Container container : containers) max = Math.max(max, container.getId());
        return max + 1;
    }

    /** Makes a new container with an empty Desktop folder and saves its settings. */
    public synchronized Container createContainer(String name) {
        int id = nextId();
        Container container = new Container(id, new File(containersDir, String.valueOf(id)));
        if (name != null && !name.isEmpty()) container.setName(name);
        container.getDesktopDir().mkdirs();
        container.saveData();
        containers.add(container);
        return container;
    }

    /** Copies a container's whole root folder under a new id, named after the source. */
    public synchronized Container duplicateContainer(Container source) throws IOException {
        int id = nextId();
        File rootDir = new File(containersDir, String.valueOf(id));
        copyTree(source.getRootDir().toPath(), rootDir.toPath());
        Container container = new Container(id, rootDir);
        container.setName(source.getName() + " (" + id + ")");
        container.setWineVersion(source.getWineVersion());
        container.saveData();
        containers.add(container);
        return container;
    }

    /** Deletes a container's root folder and drops it from the list. */
    public void removeContainer(Container container) throws IOException {
        deleteTree(container.getRootDir().toPath());
        containers.remove(container);
    }

    /** Every .desktop launcher in every container's Desktop folder. */
    public ArrayList<Shortcut> loadShortcuts() {
        ArrayList<Shortcut> shortcuts = new ArrayList<>();
        for (Container container : containers) {
            File[] files = container.getDesktopDir().listFiles((dir, name) -> name.endsWith(".desktop"));
            if (files == null) continue;
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File file : files) shortcuts.add(new Shortcut(container, file));
        }
        return shortcuts;
    }

    /**
     * Gives each launcher that has none a "uuid" extra, the stable id the library keys custom games
     * on, and runs [onUpgraded] when any launcher was changed.
     */
    public void upgradeShortcuts(Runnable onUpgraded) {
        boolean upgraded = false;
        for (Shortcut shortcut : loadShortcuts()) {
            if (shortcut.getExtra("uuid").isEmpty()) {
                shortcut.putExtra("uuid", UUID.randomUUID().toString());
                shortcut.saveData();
                upgraded = true;
            }
        }
        if (upgraded && onUpgraded != null) onUpgraded.run();
    }

    private static void copyTree(Path source, Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path dest = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(path, dest, StandardCopyOption.COPY_ATTRIBUTES, java.nio.file.LinkOption.NOFOLLOW_LINKS);
                }
            }
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }
}
