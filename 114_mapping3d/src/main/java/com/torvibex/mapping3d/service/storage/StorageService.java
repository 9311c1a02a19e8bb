package com.torvibex.mapping3d.service.storage;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.mapping3d.session.request.GetFileInfoRequest;
import com.torvibex.mapping3d.session.request.GetFileInfoResponse;
import com.torvibex.mapping3d.session.request.ListFilesRequest;
import com.torvibex.mapping3d.session.request.ListFilesResponse;
import com.torvibex.mapping3d.session.request.ReadFilePartRequest;
import com.torvibex.mapping3d.session.request.ReadFilePartResponse;
import com.torvibex.mapping3d.session.request.SessionRequest;
import com.torvibex.mapping3d.session.request.SessionResponse;
import com.torvibex.mapping3d.session.request.UnloadResourceRequest;
import com.torvibex.mapping3d.session.upload.tool.DeleteFileRequest;
import com.torvibex.mapping3d.session.upload.tool.DeleteFileResponse;
import com.torvibex.mapping3d.session.upload.tool.UploadFilePartRequest;
import com.torvibex.mapping3d.session.upload.tool.UploadFilePartResponse;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The storage service of a node: it answers the requests of sessions ({@link SessionRequest}) on
 * the files of resources, which its context ({@link StorageContext}) resolves. A file is reached
 * only when the context gives the token its resource and the name lies in the resource's data
 * directory; uploads and deletes also need a context that allows them and a user who owns the
 * resource or administers its organisation's resources.
 * <p>
 * A file being uploaded is kept as NAME.partial until its last part arrives.
 */
public final class StorageService implements I_ServiceProvider {

    /** The user of sessions without a named user (guests of a publication). */
    public static final User USER_CONCURRENT = createConcurrentUser();

    /** The length of the parts asked from uploaders. */
    private static final int UPLOAD_PART_SIZE = 1 << 20;

    /** The suffix of files being uploaded. */
    private static final String PARTIAL_SUFFIX = ".partial";

    /** The context, or null when none is set. */
    private volatile StorageContext context;

    /**
     * Creates the service without context.
     */
    public StorageService() {
        this.context = null;
    }

    /* The guest user. */
    private static User createConcurrentUser() {
        User user = new User();
        user.id = 0L;
        user.username = "concurrent";
        user.first_name = "Concurrent";
        user.last_name = "user";
        user.status = "active";
        return user;
    }

    /**
     * Sets the context that resolves tokens, resources and files.
     *
     * @param context the context
     */
    public final void setContext(StorageContext context) {
        this.context = context;
    }

    @Override
    public final void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception {
        Message.print("StorageService", "Loaded the storage service; it answers once a context is set");
    }

    @Override
    public final void unload() throws Exception {
        this.context = null;
        Message.print("StorageService", "Unloaded the storage service");
    }

    /**
     * Answers a session request.
     *
     * @param request a {@link SessionRequest}, or null
     * @return its response (null for null)
     * @throws Exception when a file cannot be read or written
     */
    @Override
    public final Object process(Object request) throws Exception {
        if (request == null) return null;
        if (!(request instanceof SessionRequest)) {
            throw new IllegalArgumentException("StorageService : Illegal request (class is '" + request.getClass().getName() + "')");
        }
        SessionRequest sessionRequest = (SessionRequest)request;
        StorageContext context = this.context;
        if (context == null) return refuse(sessionRequest, SessionResponse.STATUS_ERROR, "No storage context");
        if (request instanceof GetFileInfoRequest) return getFileInfo(context, (GetFileInfoRequest)request);
        if (request instanceof ListFilesRequest) return listFiles(context, (ListFilesRequest)request);
        if (request instanceof ReadFilePartRequest) return readFilePart(context, (ReadFilePartRequest)request);
        if (request instanceof UploadFilePartRequest) return uploadFilePart(context, (UploadFilePartRequest)request);
        if (request instanceof DeleteFileRequest) return deleteFile(context, (DeleteFileRequest)request);
        if (request instanceof UnloadResourceRequest) return unloadResource(context, (UnloadResourceRequest)request);
        return refuse(sessionRequest, SessionResponse.STATUS_ERROR, "Unknown request " + request);
    }

    /* A refusal in the response type of the request. */
    private static SessionResponse refuse(SessionRequest request, int status, String description) {
        Message.print("StorageService", "Refused " + request + ": " + description);
        if (request instanceof GetFileInfoRequest) return new GetFileInfoResponse(status, description, false, -1L, 0L);
        if (request instanceof ListFilesRequest) return new ListFilesResponse(status, description, new String[0]);
        if (request instanceof ReadFilePartRequest) return new ReadFilePartResponse(status, description, new byte[0]);
        if (request instanceof UploadFilePartRequest) return new UploadFilePartResponse(status, description, 0L, 0L, 0);
        if (request instanceof DeleteFileRequest) return new DeleteFileResponse(status, description);
        return new SessionResponse(status, description);
    }

    /* The resource of a request, or null after setting the refusal. */
    private static Resource findResource(StorageContext context, SessionRequest request, Long workspaceId, MInteger refusal) throws Exception {
        MInteger status = new MInteger(0);
        Resource resource = context.getResource(request.getAccessToken(), request.getResourceId(), workspaceId, status);
        if (resource == null || status.get() != 200) {
            refusal.set((status.get() == 401 || status.get() == 403) ? SessionResponse.STATUS_NO_PERMISSION : SessionResponse.STATUS_NOT_FOUND);
            return null;
        }
        return resource;
    }

    /* Whether a declaration name lies in the data directory of a resource (or is its main file). */
    private static boolean isResourceFile(Resource resource, String name) {
        if (name == null) return false;
        for (String segment : name.split("/")) {
            if (segment.equals("..")) return false;
        }
        String directory = resource.getDataDirectory();
        return name.equals(resource.file) || (directory != null && (name.startsWith(directory) || (name + "/").equals(directory)));
    }

    /* Whether the user of the token may change the files of a resource; null when allowed, else the reason. */
    private static String checkWrite(StorageContext context, SessionRequest request, Resource resource) throws Exception {
        if (!context.allowsResourceUploads()) return "Uploads are not allowed here";
        MInteger status = new MInteger(0);
        User user = context.getUserInfo(request.getAccessToken(), status);
        if (user == null || status.get() != 200) return "Unknown user";
        if (context.getStorageSpace(request.getAccessToken(), resource, user, new MInteger(0)) == null) return "No storage space for the resource";
        if (user.id != null && user.id.equals(resource.userId)) return null;
        if (user.userGroups != null && user.organisation != null && user.organisation.id != null
                && user.organisation.id.equals(resource.organisationId)) {
            for (UserGroup group : user.userGroups) {
                if ("resource_admin".equals(group.type)) return null;
            }
        }
        return "The user does not own the resource";
    }

    /* Answers the information of a file. */
    private static SessionResponse getFileInfo(StorageContext context, GetFileInfoRequest request) throws Exception {
        MInteger refusal = new MInteger(0);
        Resource resource = findResource(context, request, request.getWorkspaceId(), refusal);
        if (resource == null) return refuse(request, refusal.get(), "Resource " + request.getResourceId() + " not found");
        if (!isResourceFile(resource, request.getFileName())) return refuse(request, SessionResponse.STATUS_NO_PERMISSION, "Not a file of the resource");
        String file = context.toAbsoluteFileName(request.getAccessToken(), resource.storage_spaceId, request.getFileName());
        boolean exists = FileSystem.fileExists(file);
        return new GetFileInfoResponse(SessionResponse.STATUS_OK, "", exists,
                exists ? FileSystem.getFileLength(file) : -1L, exists ? FileSystem.getFileLastModified(file) : 0L);
    }

    /* Answers the files below a directory, at any depth, without the files being uploaded. */
    private static SessionResponse listFiles(StorageContext context, ListFilesRequest request) throws Exception {
        MInteger refusal = new MInteger(0);
        Resource resource = findResource(context, request, 0L, refusal);
        if (resource == null) return refuse(request, refusal.get(), "Resource " + request.getResourceId() + " not found");
        if (!isResourceFile(resource, request.getDirectory())) return refuse(request, SessionResponse.STATUS_NO_PERMISSION, "Not a directory of the resource");
        String directory = context.toAbsoluteFileName(request.getAccessToken(), resource.storage_spaceId, request.getDirectory());
        ArrayList<String> absolute = new ArrayList<String>();
        collectFiles(directory, absolute);
        ArrayList<String> names = new ArrayList<String>();
        for (String file : absolute) {
            if (!file.endsWith(PARTIAL_SUFFIX)) names.add(context.fromAbsoluteFileName(request.getAccessToken(), resource.storage_spaceId, file));
        }
        Collections.sort(names);
        return new ListFilesResponse(SessionResponse.STATUS_OK, "", names.toArray(new String[0]));
    }

    /* Adds the files below a directory, descending into the children that are not files. */
    private static void collectFiles(String directory, ArrayList<String> files) {
        String[] listed = FileSystem.listFiles(directory);
        for (String file : listed) files.add(file);
        for (String child : FileSystem.listChildren(directory)) {
            if (!files.contains(child) && !FileSystem.fileExists(child)) collectFiles(child, files);
        }
    }

    /* Answers a part of a file. */
    private static SessionResponse readFilePart(StorageContext context, ReadFilePartRequest request) throws Exception {
        MInteger refusal = new MInteger(0);
        Resource resource = findResource(context, request, 0L, refusal);
        if (resource == null) return refuse(request, refusal.get(), "Resource " + request.getResourceId() + " not found");
        if (!isResourceFile(resource, request.getFileName())) return refuse(request, SessionResponse.STATUS_NO_PERMISSION, "Not a file of the resource");
        String file = context.toAbsoluteFileName(request.getAccessToken(), resource.storage_spaceId, request.getFileName());
        if (!FileSystem.fileExists(file)) return refuse(request, SessionResponse.STATUS_NOT_FOUND, "File not found");
        long available = Math.max(0L, FileSystem.getFileLength(file) - request.getOffset());
        int length = (int)Math.min(request.getLength(), available);
        return new ReadFilePartResponse(SessionResponse.STATUS_OK, "", FileSystem.readFilePart(file, request.getOffset(), length));
    }

    /* Opens, resumes or continues the upload of a file (see UploadFilePartResponse). */
    private static SessionResponse uploadFilePart(StorageContext context, UploadFilePartRequest request) throws Exception {
        MInteger refusal = new MInteger(0);
        Resource resource = findResource(context, request, 0L, refusal);
        if (resource == null) return refuse(request, refusal.get(), "Resource " + request.getResourceId() + " not found");
        if (!isResourceFile(resource, request.getFileName())) return refuse(request, SessionResponse.STATUS_NO_PERMISSION, "Not a file of the resource");
        String denied = checkWrite(context, request, resource);
        if (denied != null) return refuse(request, SessionResponse.STATUS_NO_PERMISSION, denied);
        String file = context.toAbsoluteFileName(request.getAccessToken(), resource.storage_spaceId, request.getFileName());
        String partial = file + PARTIAL_SUFFIX;
        long fileSize = request.getFileSize();

        if (request.getData() == null) {
            // Opening: a complete file ends the transfer, a partial one is resumed.
            if (!FileSystem.fileExists(partial) && FileSystem.fileExists(file) && FileSystem.getFileLength(file) == fileSize) {
                return new UploadFilePartResponse(UploadFilePartResponse.STATUS_COMPLETE, "Complete", fileSize, fileSize, 0);
            }
            if (!FileSystem.fileExists(partial)) {
                makeParentDirectory(partial);
                FileSystem.writeFile(partial, new byte[0]);
            }
            return nextPart(file, partial, fileSize);
        }
        if (!FileSystem.fileExists(partial)) {
            return refuse(request, UploadFilePartResponse.STATUS_NO_PARTIAL_FILE, "No partial file");
        }
        long length = FileSystem.getFileLength(partial);
        if (request.getOffset() == length) {
            byte[] data = request.getData();
            FileSystem.modifyFile(partial, length, data, 0, data.length);
        }
        // A part at another offset is not written: the answer asks for the right one.
        return nextPart(file, partial, fileSize);
    }

    /* Asks the next part, or completes the file when the partial file has its full length. */
    private static UploadFilePartResponse nextPart(String file, String partial, long fileSize) throws Exception {
        long length = FileSystem.getFileLength(partial);
        if (length >= fileSize) {
            FileSystem.releaseFile(file);
            FileSystem.renameFile(partial, file);
            return new UploadFilePartResponse(UploadFilePartResponse.STATUS_COMPLETE, "Complete", length, length, 0);
        }
        return new UploadFilePartResponse(UploadFilePartResponse.STATUS_SEND_PART, "Send part", length, length,
                (int)Math.min(UPLOAD_PART_SIZE, fileSize - length));
    }

    /* Local files need their directory; other stores have none to make. */
    private static void makeParentDirectory(String file) {
        if (FileSystem.isLocalFile(file)) {
            File parent = new File(file).getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
        }
    }

    /* Deletes a file with what was uploaded of it. */
    private static SessionResponse deleteFile(StorageContext context, DeleteFileRequest request) throws Exception {
        MInteger refusal = new MInteger(0);
        Resource resource = findResource(context, request, 0L, refusal);
        if (resource == null) return refuse(request, refusal.get(), "Resource " + request.getResourceId() + " not found");
        if (!isResourceFile(resource, request.getFileName())) return refuse(request, SessionResponse.STATUS_NO_PERMISSION, "Not a file of the resource");
        String denied = checkWrite(context, request, resource);
        if (denied != null) return refuse(request, SessionResponse.STATUS_NO_PERMISSION, denied);
        String file = context.toAbsoluteFileName(request.getAccessToken(), resource.storage_spaceId, request.getFileName());
        boolean found = false;
        for (String name : new String[]{file, file + PARTIAL_SUFFIX}) {
            if (FileSystem.fileExists(name)) {
                FileSystem.releaseFile(name);
                FileSystem.deleteFile(name);
                found = true;
            }
        }
        if (!found) return refuse(request, SessionResponse.STATUS_NOT_FOUND, "File not found");
        return new DeleteFileResponse(SessionResponse.STATUS_OK, "Deleted");
    }

    /* Drops the cached listings of the data directory of a resource. */
    private static SessionResponse unloadResource(StorageContext context, UnloadResourceRequest request) throws Exception {
        MInteger refusal = new MInteger(0);
        Resource resource = findResource(context, request, 0L, refusal);
        if (resource == null) return refuse(request, refusal.get(), "Resource " + request.getResourceId() + " not found");
        if (resource.getDataDirectory() == null) return refuse(request, SessionResponse.STATUS_NOT_FOUND, "Resource has no files");
        String directory = context.toAbsoluteFileName(request.getAccessToken(), resource.storage_spaceId, resource.getDataDirectory());
        FileSystem.getStore(directory).clearCachedDirectory(directory);
        Message.print("StorageService", "Unloaded resource " + resource.id);
        return new SessionResponse(SessionResponse.STATUS_OK, "Unloaded");
    }
}
