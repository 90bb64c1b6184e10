/*
 * Keeps a content-addressed file store in which each file is saved under vaultDir/xx/md5, where xx
 * is the first two hex characters of its MD5. init seeds the store once from the bundled "www"
 * assets, and addToVault fetches any missing hashes from vaultUrl through FreshDownloader.
 * Manifests are saved as vaultDir/<version>.manifest, with lines of the form "md5 relativePath",
 * and are downloaded on demand. deploy uses a manifest to build a version directory made of
 * symlinks into the store. cleanUp deletes stored files that only the current version's manifest
 * uses.
 */
package com.elnomex.freshupdate;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;

public class FreshVault {


    public static final String TAG = "FreshUpdate";
    private File vaultDir = null;
    private FreshDownloader freshDownloader = null;
    /**
     * Cached absolute form of vaultDir, used to build every store path.
     */
    private String vaultDirPath;
    private FreshUtils freshUtils;
    private AssetManager assetManager;
    private Context context = null;
    /**
     * Base URL that store-relative paths are appended to; setVaultUrl can replace it.
     */
    private String vaultUrl = "https://app.vault-host.example/freshupdate/vault";

    public FreshVault(AssetManager assetManager, FreshDownloader downloader, FreshUtils freshUtils, File vaultDir, Context context) {
        this.vaultDir = vaultDir;
        this.vaultDirPath = vaultDir.getAbsolutePath();
        this.freshDownloader = downloader;
        this.freshUtils = freshUtils;
        this.assetManager = assetManager;
        this.context = context;
    }

    /**
     * Null or empty input is ignored, so the previous URL stays in effect.
     */
    public void setVaultUrl(String vaultUrl) {
        if (vaultUrl != null && vaultUrl.length() > 0) {
            this.vaultUrl = vaultUrl;
        }
    }

    /**
     * The "initialized" marker is created only after initVault returns, so later calls skip
     * seeding and just log.
     */
    public void init() throws IOException {
        File initFile = new File(vaultDir.getAbsolutePath() + "/" + "initialized");
        if (!initFile.exists()) {
            this.initVault();
            initFile.createNewFile();
        }

        freshUtils.log(FreshVault.TAG, "Vault init completed");
    }

    /**
     * For example, md5 "3fa9…" maps to "3f/3fa9…". Nothing is downloaded if that entry already
     * exists.
     */
    public void addToVault(String md5, String file) throws IOException, NoSuchAlgorithmException {
        String path = md5.substring(0, 2) + "/" + md5;
        String vaultfile = this.vaultDirPath + "/" + path;
        if (!new File(vaultfile).exists()) {
            File handle = File.createTempFile("fresh", null);
            String md5Local = this.downloadFile(path, handle);
            freshUtils.log(FreshVault.TAG, "Md5 : " + md5 + " Calculated : " + md5Local);
            // The file is stored under the hash the downloader returned, not the requested one; a
            // null result leaves nothing stored.
            if (md5Local != null) {
                this.moveToVault(md5Local, handle);
            }
        }
    }

    /**
     * AssetManager.list returns an empty array for a plain file, so leaves are copied and
     * directories recurse. An IOException silently ends that branch.
     */
    public void copyFileOrDir(String path) {
        String fileNames[] = null;
        try {
            fileNames = assetManager.list(path);
            if (fileNames.length == 0) {
                copyFile(path);
            } else {
                for (int i = 0; i < fileNames.length; i++) {
                    copyFileOrDir(path + "/" + fileNames[i]);
                }
            }
        } catch (IOException ex) {

        }
    }

    /**
     * Streams the asset into a temp file while feeding the same bytes to an MD5 digest, so a
     * single pass yields both the copy and its store key. On any exception the streams are closed
     * and the temp file is left where it is.
     */
    private void copyFile(String filename) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = assetManager.open(filename);
            File handle = File.createTempFile("init", null);
            out = new FileOutputStream(handle);
            int read;
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            // Stops on -1 at end of stream, and also on a zero-byte read.
            while ((read = in.read(buffer)) > 0) {
                md.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
            byte[] md5sum = md.digest();
            String md5 = this.convertHashToString(md5sum);
            freshUtils.log(FreshVault.TAG, "MD5 : " + md5 + " File :" + filename);
            this.moveToVault(md5, handle);

        } catch (Exception e) {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e2) {
            }
        }
    }

    /**
     * Adding 0x100 before formatting forces three hex digits, and substring(1) keeps the last two,
     * so each byte keeps its leading zero. For example, byte 0x0a gives 266, then "10a", then
     * "0a"; 16 bytes give 32 characters.
     */
    private String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toLowerCase();
    }

    /**
     * If an entry with this hash already exists, it is kept and the temp file is not moved or
     * removed.
     */
    private void moveToVault(String md5, File tmpFile) {
        String path = md5.substring(0, 2) + "/" + md5;
        String vaultFilePath = this.vaultDirPath + "/" + path;
        File file = new File(vaultFilePath);
        if (!file.exists()) {
            // Creates the two-character bucket directory when it is the first file with that
            // prefix.
            file.getParentFile().mkdirs();
            if (!tmpFile.renameTo(file)) {
                // we failed!
            }

        }
    }

    private void initVault() {
        this.copyFileOrDir("www");
    }

    /**
     * Rejects a name that is empty, ".", ".." or has no parent, then compares canonical parent
     * paths. The trailing separator stops "/v/deploy2/" from matching base "/v/deploy/". For
     * example, "../x" resolves its parent to "/v", which fails the test; a file directly in dir
     * has parentPath equal to base and passes.
     */
    private boolean isWithinDir(File dir, File file) throws IOException {
        String name = file.getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..") || file.getParentFile() == null) {
            return false;
        }
        String base = dir.getCanonicalPath() + File.separator;
        String parentPath = file.getParentFile().getCanonicalPath() + File.separator;
        return parentPath.startsWith(base);
    }

    /**
     * Only lines with exactly two space-separated tokens count, so a path that contains spaces is
     * skipped.
     */
    private void addMd5ToHashSet(File manifestFile, HashSet<String> hashes)
            throws IOException {


        BufferedReader br = new BufferedReader(new FileReader(manifestFile));
        String line;
        while ((line = br.readLine()) != null) {
            String content[] = line.split(" ");
            if (content.length == 2) {
                String md5 = content[0].trim();
                hashes.add(md5);
            }
        }

        br.close();


    }

    /**
     * Reads the given version's manifest, downloading it if it is missing locally. Each listed
     * hash not in the keep set is deleted from the store, and its bucket directory is removed once
     * empty.
     */
    private void cleanFiles(HashSet<String> hashes, String version)
            throws IOException, NoSuchAlgorithmException, Exception {

        freshUtils.log(FreshVault.TAG, "Version: " + version);

        BufferedReader br = new BufferedReader(new FileReader(this.getManifestFile(version)));
        String line;
        while ((line = br.readLine()) != null) {
            String content[] = line.split(" ");
            if (content.length == 2) {
                String md5 = content[0].trim();
                freshUtils.log(FreshVault.TAG, "File: " + md5);
                if (!hashes.contains(md5)) {
                    String hashpath = md5.substring(0, 2) + "/" + md5;
                    String filepath = this.vaultDirPath + "/" + hashpath;
                    File file = new File(filepath);
                    if (file.exists()) {
                        freshUtils.log(FreshVault.TAG, "File: " + file.getAbsolutePath());
                        file.delete();
                        File parent = file.getParentFile();
                        if (parent.isDirectory()) {
                            if (parent.listFiles().length == 0) {
                                parent.delete();
                            }
                        }
                    }
                }
            }
        }

        br.close();
    }

    /**
     * Does nothing when currentVersion is null or equal to futureVersion. The downloaded version's
     * manifest is only used if it is already on disk, while the future one is fetched if missing.
     * The hashes from both, plus their file names and "initialized", form the keep set passed to
     * cleanFiles.
     */
    public void cleanUp(String currentVersion, String downloadedVersion, String futureVersion)
            throws IOException, NoSuchAlgorithmException, InterruptedException, Exception {

        HashSet<String> hashes = new HashSet<>();
        if (currentVersion != null && !currentVersion.equals(futureVersion)) {
            if (downloadedVersion != null) {
                File downloadedManifestFile = this.getManifestFile(downloadedVersion, false);
                if (downloadedManifestFile != null) {
                    this.addMd5ToHashSet(downloadedManifestFile, hashes);
                    hashes.add(downloadedManifestFile.getName());
                }
            }

            File futureManifestFile = this.getManifestFile(futureVersion);
            addMd5ToHashSet(futureManifestFile, hashes);
            hashes.add(futureManifestFile.getName());
            hashes.add("initialized");

            this.cleanFiles(hashes, currentVersion);
        }

    }

    /**
     * The relative path is appended to vaultUrl.
     */
    protected String downloadFile(String relativePath, File handle) throws IOException, NoSuchAlgorithmException {

        // The downloader's return value is passed back unchanged, and addToVault treats it as the
        // MD5 of the downloaded content.
        String fileUrl = this.vaultUrl + "/" + relativePath;
        return freshDownloader.downloadFile(fileUrl, handle, true);

    }

    /**
     * Same as the two-argument form with downloading enabled, so it returns a file or throws.
     */
    public File getManifestFile(String version)
            throws IOException, NoSuchAlgorithmException, Exception {
        return this.getManifestFile(version, true);
    }

    /**
     * Returns null only when the manifest is missing and downloading is disabled.
     */
    public File getManifestFile(String version, Boolean downloadMissingFile)
            throws IOException, NoSuchAlgorithmException, Exception {
        String manifestLocalPath = this.vaultDir.getAbsolutePath() + "/" + version + ".manifest";
        File manifestLocalFile = new File(manifestLocalPath);
        if (!manifestLocalFile.exists()) {
            if (!downloadMissingFile) {
                manifestLocalFile = null;
            } else {
                String manifestRemoteRelativeUrl = version + ".manifest";
                try {
                    // The empty file is created before downloading into it. On a failure it is
                    // deleted, so a partial manifest is never later seen as present.
                    manifestLocalFile.createNewFile();
                    this.downloadFile(manifestRemoteRelativeUrl, manifestLocalFile);
                } catch (NoSuchAlgorithmException ex) {
                    manifestLocalFile.delete();
                    throw ex;
                } catch (IOException ex) {
                    manifestLocalFile.delete();
                    throw ex;
                }
            }
        }
        return manifestLocalFile;
    }

    /**
     * Context.getDir with MODE_PRIVATE returns the app-private directory, creating it if
     * needed. A null version gives null.
     */
    private File getVersionDir(String version) {
        if (version != null) {
            return context.getDir(version, Context.MODE_PRIVATE);
        }
        return null;
    }

    /**
     * Removes the whole deploy directory through freshUtils, but only if it exists as a directory.
     */
    public void clean(File versionDeployDir)
            throws IOException, InterruptedException {
        if (versionDeployDir != null && versionDeployDir.exists() && versionDeployDir.isDirectory()) {
            if (versionDeployDir.exists()) {
                freshUtils.removeRecursively(versionDeployDir.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes only the local manifest copy; the stored files it lists stay in the store.
     */
    public void removeManifest(String version) {

        String manifestLocalPath = this.vaultDir.getAbsolutePath() + "/" + version + ".manifest";
        File manifestLocalFile = new File(manifestLocalPath);
        if (manifestLocalFile.exists()) {
            manifestLocalFile.delete();
        }
    }

    /**
     * Processes entries in file order and stops at the first failure by throwing. Links made
     * before that point stay in place. Each entry's store file must exist, and its path must stay
     * inside versionDeployDir, before anything is created for it.
     */
    public void deploy(File manifestFile, File versionDeployDir) throws Exception {

        freshUtils.log(FreshVault.TAG, "Deploying manifest");
        BufferedReader br = null;
        try {
            try {
                br = new BufferedReader(new FileReader(manifestFile));
                String line;
                while ((line = br.readLine()) != null) {

                    String content[] = line.split(" ");
                    if (content.length == 2) {
                        String md5 = content[0].trim();
                        String path = content[1].trim(); // relative path of a file to the project directory.

                        String hashpath = md5.substring(0, 2) + "/" + md5;
                        String vaultPath = this.vaultDirPath + "/" + hashpath;

                        File vaultFile = new File(vaultPath);
                        if (!vaultFile.exists()) {
                            freshUtils.log(FreshVault.TAG, "NOT FOUND IN VAULT: " + path + ", vault: " + vaultPath);
                            throw new Exception("NOT FOUND IN VAULT: " + path + ", vault: " + vaultPath);
                        }

                        // For example, entry path "css/app.css" becomes
                        // versionDeployDir/css/app.css, linked to vaultDir/xx/md5.
                        File file = new File(versionDeployDir.getAbsolutePath() + "/" + path);
                        if (!isWithinDir(versionDeployDir, file)) {
                            freshUtils.log(FreshVault.TAG, "ERROR: path outside deploy directory: " + path);
                            throw new Exception("ERROR: path outside deploy directory: " + path);
                        }
                        File parent = file.getParentFile();
                        freshUtils.log(FreshVault.TAG, parent.toString());
                        if (!(parent.exists() || parent.mkdirs())) {
                            freshUtils.log(FreshVault.TAG, "ERROR: MKDIRs failed for " + parent.getAbsolutePath());
                            throw new Exception("ERROR: MKDIRs failed for " + parent.getAbsolutePath());
                        }
                        // Any existing file at the target is deleted first so the new link can
                        // take its place.
                        if (file.exists()) {
                            file.delete();
                        }
                        int ret = freshUtils.createSymlink(vaultPath, file.getAbsolutePath());

                        // Any non-zero return from createSymlink is treated as failure.
                        if (ret != 0) {
                            freshUtils.log(FreshVault.TAG, "Unable to create SymLink : " + file.getAbsolutePath() + ", vault: " + vaultPath);
                            throw new Exception("Unable to create SymLink : " + file.getAbsolutePath() + ", vault: " + vaultPath);
                        }
                    }
                }
                br.close();
            } catch (IOException ex) {
                freshUtils.log(FreshVault.TAG, "IOEXception: " + ex.getMessage());
                throw ex;
            }
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }
}
