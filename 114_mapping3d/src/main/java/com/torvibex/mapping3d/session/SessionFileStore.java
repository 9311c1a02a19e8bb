/*
 * Serves the files of the resources open in a session as a read-only FileStore: a store name loses
 * its prefix to become a declaration name, Session.findResource picks the open resource that holds
 * it, and the question goes to that resource's storage node through Session.process. Each such
 * request passes through send, which times it and adds it to SessionFileStatistics.GLOBAL. Files
 * outside every open resource read as missing, and directories outside them list as empty.
 * readFile asks the file information first, then reads parts of at most READ_PART_SIZE bytes up to
 * the reported length, and every change method throws an IOException.
 */
package com.torvibex.mapping3d.session;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.request.GetFileInfoRequest;
import com.torvibex.mapping3d.session.request.GetFileInfoResponse;
import com.torvibex.mapping3d.session.request.ListFilesRequest;
import com.torvibex.mapping3d.session.request.ListFilesResponse;
import com.torvibex.mapping3d.session.request.ReadFilePartRequest;
import com.torvibex.mapping3d.session.request.ReadFilePartResponse;
import com.torvibex.mapping3d.session.request.SessionRequest;
import com.torvibex.mapping3d.session.request.SessionResponse;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.message.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeSet;

/**
 * The read-only file store of the resources open in a session. Its names are the session prefix
 * ("m3dsession://ID/") followed by the declaration file name, e.g.
 * "m3dsession://ID/org-7/res-42/data/site.omr"; each access is a request to the storage node.
 * Like an object store it lists the files below a directory at any depth.
 */
public final class SessionFileStore extends FileStore {

    /** The largest part read with one request. */
    private static final int READ_PART_SIZE = 1 << 20;

    /** The session. */
    private final Session session;

    /** The start of the names of this store. */
    private final String prefix;

    /**
     * @param session the session
     * @param prefix the start of the names of this store
     */
    SessionFileStore(Session session, String prefix) {
        this.session = session;
        this.prefix = prefix;
    }

    /**
     * @return the session of this store
     */
    public final Session getSession() {
        return this.session;
    }

    @Override
    public String getType() {
        return "mapping3d-session";
    }

    @Override
    public String getFileNamePrefix() {
        return this.prefix;
    }

    @Override
    public boolean acceptsFile(String filePath) {
        return filePath.startsWith(this.prefix);
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /* The declaration name of a store name. */
    private String toDeclaration(String filePath) {
        return filePath.substring(this.prefix.length());
    }

    /* Sends a request about a resource and counts it. */
    private SessionResponse send(Resource resource, SessionRequest request, long bytes) throws Exception {
        // The time counted covers the whole round trip in Session.process, and the bytes counted
        // are what the caller passed: the requested length for part reads, 0 for listings and file
        // information.
        long start = System.currentTimeMillis();
        SessionResponse response = this.session.process(resource, request);
        SessionFileStatistics.GLOBAL.addRequest(bytes, System.currentTimeMillis() - start);
        return response;
    }

    @Override
    public String[] listFiles(String filePath) {
        String directory = toDeclaration(filePath);
        // With the trailing slash, a name such as "org-7/res-42/data" matches a resource whose
        // data directory is "org-7/res-42/data/" through the startsWith test in findResource, and
        // the same slashed form is sent as the directory to list.
        if (!directory.endsWith("/")) directory = directory + "/";
        Resource resource = this.session.findResource(directory);
        // No request is sent for a directory of no open resource; it lists as empty.
        if (resource == null) return new String[0];
        try {
            ListFilesResponse response = (ListFilesResponse)send(resource,
                    new ListFilesRequest(this.session.getLogin().getAccessToken(), resource.id, directory), 0L);
            // A refused listing, like an exception below, gives an empty array with a message, so
            // callers see the same result as for an empty directory.
            if (response.getStatus() != SessionResponse.STATUS_OK) {
                Message.printWarning("SessionFileStore", "Listing '" + filePath + "' answered " + response);
                return new String[0];
            }
            String[] files = response.getFiles();
            String[] names = new String[files.length];
            // The node answers with declaration names; adding the prefix turns them into store
            // names, so the FileSystem routes them back to this store.
            for (int i = 0; i < files.length; i++) names[i] = this.prefix + files[i];
            return names;
        }
        catch (Exception e) {
            Message.printError("SessionFileStore", e, "Error while listing '" + filePath + "'");
            return new String[0];
        }
    }

    @Override
    public String[] listChildren(String filePath) {
        // The node lists files at any depth, so this keeps only the first level below the
        // directory: files ".../a/b/c.bin", ".../a/b/e.bin" and ".../a/d.txt" under ".../a/" give
        // ".../a/b" and ".../a/d.txt". The TreeSet removes the repeated ".../a/b" and sorts the
        // result.
        String directory = filePath.endsWith("/") ? filePath : filePath + "/";
        TreeSet<String> children = new TreeSet<String>();
        for (String file : listFiles(directory)) {
            String rest = file.substring(directory.length());
            int slash = rest.indexOf('/');
            children.add(directory + (slash < 0 ? rest : rest.substring(0, slash)));
        }
        return children.toArray(new String[0]);
    }

    /* Asks the information of a file; a file of no open resource does not exist. */
    private GetFileInfoResponse getInfo(String fileName) throws Exception {
        String declaration = toDeclaration(fileName);
        Resource resource = this.session.findResource(declaration);
        if (resource == null) {
            // The answer is made locally without a request: not existing, with length -1 and date
            // 0.
            return new GetFileInfoResponse(SessionResponse.STATUS_NOT_FOUND, "No open resource", false, -1L, 0L);
        }
        return (GetFileInfoResponse)send(resource, new GetFileInfoRequest(this.session.getLogin().getAccessToken(),
                this.session.getWorkspaceId(), resource.id, declaration), 0L);
    }

    @Override
    public boolean fileExists(String fileName) {
        try {
            return getInfo(fileName).getExists();
        }
        catch (Exception e) {
            Message.printError("SessionFileStore", e, "Error while checking '" + fileName + "'");
            return false;
        }
    }

    @Override
    public long getFileLength(String fileName) {
        try {
            GetFileInfoResponse info = getInfo(fileName);
            // -1 stands for both a missing file and a failed request.
            return info.getExists() ? info.getLength() : -1L;
        }
        catch (Exception e) {
            Message.printError("SessionFileStore", e, "Error while getting the length of '" + fileName + "'");
            return -1L;
        }
    }

    @Override
    public long getFileLastModified(String fileName) {
        try {
            return getInfo(fileName).getLastModified();
        }
        catch (Exception e) {
            Message.printError("SessionFileStore", e, "Error while getting the date of '" + fileName + "'");
            return 0L;
        }
    }

    @Override
    public byte[] readFile(String fileName) throws Exception {
        GetFileInfoResponse info = getInfo(fileName);
        if (!info.getExists()) throw new FileNotFoundException("SessionFileStore : File '" + fileName + "' not found");
        // The reported length sizes the buffer up front, capped just below Integer.MAX_VALUE
        // because a byte array cannot be larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int)Math.min(info.getLength(), Integer.MAX_VALUE - 8));
        long offset = 0;
        // A 2.5 MiB file is read as 1 MiB at offset 0, 1 MiB at 1048576 and 0.5 MiB at 2097152;
        // each length is at most READ_PART_SIZE, so the cast to int keeps its value.
        while (offset < info.getLength()) {
            byte[] part = readFilePart(fileName, offset, (int)Math.min(READ_PART_SIZE, info.getLength() - offset));
            // An empty part ends the loop, so a file that turns out shorter than reported cannot
            // make it repeat the same offset forever; the bytes returned are then fewer than the
            // reported length.
            if (part.length == 0) break;
            out.write(part, 0, part.length);
            offset += part.length;
        }
        return out.toByteArray();
    }

    @Override
    public byte[] readFilePart(String fileName, long offset, int length) throws Exception {
        String declaration = toDeclaration(fileName);
        Resource resource = this.session.findResource(declaration);
        if (resource == null) throw new FileNotFoundException("SessionFileStore : No open resource holds '" + fileName + "'");
        // A file of no open resource fails before any request; a refused read throws an
        // IOException rather than returning a short or empty part.
        ReadFilePartResponse response = (ReadFilePartResponse)send(resource,
                new ReadFilePartRequest(this.session.getLogin().getAccessToken(), resource.id, declaration, offset, length), length);
        if (response.getStatus() != SessionResponse.STATUS_OK) {
            throw new IOException("SessionFileStore : Reading '" + fileName + "' answered " + response);
        }
        return response.getData();
    }

    @Override
    public InputStream openInputStream(String fileName) throws Exception {
        // The whole file is read into memory before the stream is returned, so a failure surfaces
        // here and not while reading the stream.
        return new ByteArrayInputStream(readFile(fileName));
    }

    @Override
    public BufferedReader readTextFile(String fileName) throws Exception {
        return new BufferedReader(new InputStreamReader(openInputStream(fileName), StandardCharsets.UTF_8));
    }

    @Override
    public boolean canModifyFile(String fileName) throws Exception {
        // Returning false lets callers test first; the change methods below throw instead of
        // returning false.
        return false;
    }

    /* The error for every change: the store is read-only. */
    private IOException readOnly(String fileName) {
        return new IOException("SessionFileStore : The files of the session are read-only ('" + fileName + "')");
    }

    @Override
    public void setFileLength(String fileName, long length) throws Exception {
        // Every change method throws the error readOnly builds, so a write, copy, delete or rename
        // never reaches a storage node.
        throw readOnly(fileName);
    }

    @Override
    public boolean copyFile(String fileSource, String fileDestination) throws Exception {
        // The error names the destination, the file the copy would have written.
        throw readOnly(fileDestination);
    }

    @Override
    public boolean deleteFile(String fileName) throws Exception {
        throw readOnly(fileName);
    }

    @Override
    public boolean renameFile(String sourceFileName, String targetFileName) throws Exception {
        // The rename error names the source, the file that would have been moved.
        throw readOnly(sourceFileName);
    }

    @Override
    public void writeFile(String fileName, byte[] buffer) throws Exception {
        throw readOnly(fileName);
    }

    @Override
    public void writeFileStream(String fileName, InputStream stream, boolean temporal) throws Exception {
        throw readOnly(fileName);
    }

    @Override
    public void modifyFile(String fileName, long position, byte[] buffer, int bufferOffset, int length) throws Exception {
        throw readOnly(fileName);
    }

    @Override
    public OutputStream openOutputStream(String fileName) throws Exception {
        throw readOnly(fileName);
    }

    @Override
    public BufferedWriter writeTextFile(String fileName) throws Exception {
        throw readOnly(fileName);
    }
}
