/*
 * Walks an SMB directory tree and yields its plain files, all files of a listing before those of
 * any directory found in it. Subdirectories met during a scan are queued and listed later in the
 * order they were found. hasNext finds and caches the next file, and next hands out that cached
 * file and clears it. Every listed entry's name is also recorded per directory path, which
 * getFileList exposes.
 */
package dk.jalvador.medi.sources.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbFileTreeBreadthFirstIterator implements Iterator<SmbFile> {

    private int currentIndex = 0;
    /**
     * Used as a queue: push appends and remove(0) takes the oldest. For example, if the root holds
     * a.mkv, sub and b.avi, the order is a.mkv, b.avi, then the files of sub.
     */
    private Stack<SmbFile> directories = new Stack<SmbFile>();
    private SmbFile[] currentList;
    /**
     * Holds the file found by hasNext until next returns it, so repeated hasNext calls do not skip
     * files.
     */
    private SmbFile nextFile;
    private boolean endOfTree = false;
    /**
     * Names of all entries of a listing, files and subdirectories alike, keyed by the directory
     * path with a trailing slash.
     */
    private Map<String, List<String>> fileMap = new HashMap<String, List<String>>();

    public SmbFileTreeBreadthFirstIterator(SmbFile dir) {
        try {
            currentList = dir.listFiles();
            recordFiles(dir.getPath());
        } catch (SmbException e) {
            e.printStackTrace();
            // A root that can't be listed gives an empty walk, and no names are recorded for it.
            currentList = new SmbFile[0];
        }
    }

    /**
     * For a directory the caller has already listed. The path serves only as the key for the
     * recorded names.
     */
    public SmbFileTreeBreadthFirstIterator(String path, SmbFile[] files) {
        currentList = files;
        recordFiles(path);
    }

    @Override
    public boolean hasNext() {
        return !endOfTree && getNextFile() != null;
    }

    @Override
    public SmbFile next() {
        // Past the end this returns null rather than throwing, so a null return marks the end of
        // the tree.
        if (endOfTree)
            return null;

        final SmbFile nextFile = getNextFile();
        if (nextFile != null) {
            this.nextFile = null;
            return nextFile;
        }

        return null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    protected SmbFile getNextFile() {
        if (this.nextFile == null)
            this.nextFile = findNextFile();
        return this.nextFile;
    }

    protected SmbFile findNextFile() {
        try {
            // The current listing is used up first, and only then is the next queued directory
            // listed.
            final SmbFile nextFile = this.findNextFileInDirectory();
            if (nextFile != null)
                return nextFile;

            while (!this.directories.empty()) {
                final SmbFile nextDirectory = this.directories.remove(0);
                try {
                    this.currentList = nextDirectory.listFiles();
                } catch (SmbException e) {
                    // A directory that can't be listed is skipped; the rest are still walked.
                    e.printStackTrace();
                    this.currentList = null;
                }
                this.currentIndex = 0;
                recordFiles(nextDirectory.getPath());

                final SmbFile subFile = findNextFileInDirectory();
                if (subFile != null)
                    return subFile;
            }
        } catch (SmbException e) {
            // Only isDirectory can throw here. Unlike a failed listing, this ends the whole walk.
            e.printStackTrace();
        }

        // This is permanent: hasNext and next report the end from here on. A directory whose
        // listing fails is skipped above and does not end the walk.
        endOfTree = true;
        return null;
    }

    private SmbFile findNextFileInDirectory() throws SmbException {
        if (this.currentList == null)
            return null;

        while (this.currentIndex < this.currentList.length) {
            final SmbFile nextElement = this.currentList[this.currentIndex++];
            if (nextElement == null)
                continue;
            // Directories are never returned, only queued for a later listing.
            if (!nextElement.isDirectory())
                return nextElement;
            directories.push(nextElement);
        }
        return null;
    }

    private void recordFiles(String path) {
        if (this.currentList == null || path == null)
            return;

        final List<String> list = getFileList(path);
        for (SmbFile file : currentList)
            list.add(file.getName());
    }

    public List<String> getFileList(String path) {
        if (path == null)
            return new ArrayList<String>();

        // Normalizing makes "dir" and "dir/" share one entry.
        if (!path.endsWith("/"))
            path = path + '/';
        // The stored list itself is returned, so recordFiles appends to it. A null path gets a
        // fresh list that is not stored.
        if (fileMap.containsKey(path))
            return fileMap.get(path);

        final List<String> list = new ArrayList<String>();
        fileMap.put(path, list);
        return list;
    }

}
