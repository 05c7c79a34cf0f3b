package ncase.util;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The file system that holds a path (a plain path or a file: URL): its type, mount point and
 * space.
 */
public class FSAnalyzer {

	private FileStore store;
	private Path mountPoint;

	public FSAnalyzer(String path) throws IOException {
		if (path.startsWith("file:"))
			path = path.substring(5);
		Path p = Paths.get(path).toAbsolutePath();
		store = Files.getFileStore(p);
		// the mount point is the topmost folder still on the same store
		mountPoint = p;
		// Walks up while each parent lies on the same store; a parent that cannot be examined
		// throws IOException.
		while (mountPoint.getParent() != null
				&& store.equals(Files.getFileStore(mountPoint.getParent())))
			mountPoint = mountPoint.getParent();
	}

	public String getFS() {
		return store.type();
	}

	public String getMountPoint() {
		return mountPoint.toString();
	}

	public String getStatus() {
		return "On Line";
	}

	public String getOS() {
		return System.getProperty("os.name");
	}

	public long getTotalSpace() throws IOException {
		return store.getTotalSpace();
	}

	public long getFreeSpace() throws IOException {
		// Usable space is what this program may write, which can be less than the space that is
		// free.
		return store.getUsableSpace();
	}
}
