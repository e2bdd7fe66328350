/*
 * Keeps unpacked resource archives in a root directory on disk. initialize picks and creates the
 * root, addResource unzips an uploaded archive into it, getResource finds an unpacked folder by
 * archive name, and deleteResource and clear remove content. Before initialize sets a root,
 * addResource throws, getRepository returns null, and deleteResource and clear do nothing.
 */
package fr.belmerix.gind.h2gis.gis;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.io.zip.ZipUtil;

import jakarta.activation.DataHandler;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryManager {
    private final static Logger LOG = LoggerFactory.getLogger(RepositoryManager.class.getName());
    private String repositoryPath = null;

    public RepositoryManager() throws Exception {
    }

    public void initialize(String repositoryPath) throws Exception {
        this.repositoryPath = repositoryPath;
        // Without a configured path, a fixed directory relative to the working directory is used.
        if (this.repositoryPath == null) {
            this.repositoryPath = new File("../repoository").toString();
            LOG.info("Repository not defined in property so creation of repository at: {}", this.repositoryPath);
        }
        new File(this.repositoryPath).mkdirs();
    }

    public File getRepository() throws Exception {
        if (repositoryPath == null) {
            return null;
        }
        return new File(repositoryPath);
    }

    public RepositoryResult getResource(List<String> extensions, String zipName) throws Exception {
        // The archive name maps to its unpacked folder, e.g. "roads.zip" gives folder "roads"
        // under the root; every ".zip" in the name is removed, and a missing folder yields null.
        File mainDirectory = new File(repositoryPath, zipName.replace(".zip", ""));

        if (mainDirectory.exists()) {
            return new RepositoryResult(mainDirectory);
        }

        return null;
    }

    public RepositoryResult addResource(String name, DataHandler dh) throws Exception {
        if (repositoryPath == null) {
            throw new Exception("Repository cannot be null!!! you must set this property in config file");
        }
        new File(repositoryPath).mkdirs();
        // An empty file is created under the upload name, the stream is unzipped into the root,
        // then that file is deleted; the returned folder is whatever the unzip reports as the main
        // directory.
        File zipFile = new File(repositoryPath, name);

        if (!zipFile.exists()) {
            zipFile.createNewFile();
        }
        LOG.info("Add new resource: {}", name);
        File mainDirectory = ZipUtil.unZip(dh.getInputStream(), new File(repositoryPath));
        FileUtils.forceDelete(zipFile);

        return new RepositoryResult(mainDirectory);
    }

    public void deleteResource(String mainDirectory) throws Exception {
        if (repositoryPath != null) {
            File dir = new File(repositoryPath, mainDirectory);
            if (dir.exists()) {
                FileUtil.deleteDirectory(dir);
            }
        }
    }

    public void clear() throws Exception {
        if (repositoryPath != null) {
            FileUtil.deleteDirectory(new File(repositoryPath));
            // The root is recreated empty so later additions still have a target.
            new File(repositoryPath).mkdirs();
        }
    }

    public class RepositoryResult {
        File mainDirectory = null;

        public RepositoryResult(File mainDirectory) {
            this.mainDirectory = mainDirectory;
        }

        public File getMainDirectory() {
            return mainDirectory;
        }
    }
}
