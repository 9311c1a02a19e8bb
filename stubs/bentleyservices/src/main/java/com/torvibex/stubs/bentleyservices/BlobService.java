/*
 * Serves the files of reality data from one folder a container: it checks each request's signed
 * access, then lists, reads, writes (whole or in blocks) or deletes the blobs.
 */
package com.torvibex.stubs.bentleyservices;

import com.torvibex.tool.message.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stands in for the cloud blob storage that holds the files of reality data: one container a
 * reality data at "/CONTAINER", reached with the shared access signature of a file access key
 * ("sp" permissions, "se" expiry, "sig" signed by the stand-in). It answers the blob REST
 * requests the storage client library sends: list (restype=container&amp;comp=list, with prefix and
 * delimiter), get (with x-ms-range), properties (HEAD), put (whole, or blocks and a block list)
 * and delete. The files are kept in a directory, one folder a container.
 */
final class BlobService
{
  private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

  private final Path directory;
  private final Tokens tokens;
  private String baseURL;

  BlobService(Path directory, Tokens tokens)
  {
    this.directory = directory;
    this.tokens = tokens;
  }

  void setBaseURL(String baseURL)
  {
    this.baseURL = baseURL;
  }

  String getContainerURL(String container)
  {
    return this.baseURL + "/" + container;
  }

  void createContainer(String container) throws IOException
  {
    Files.createDirectories(this.directory.resolve(container));
  }

  /** The signature of a container's access with these permissions until this expiry. */
  String sign(String container, String permissions, String expiry) throws Exception
  {
    // Only the container, the permissions and the expiry are signed here, while an Azure shared
    // access signature covers more fields, so a signature made by Azure does not pass.
    return this.tokens.sign(container + "\n" + permissions + "\n" + expiry);
  }

  /** The size of the files of a container, in bytes. */
  long getContainerSize(String container) throws IOException
  {
    Path root = this.directory.resolve(container);
    if (!Files.isDirectory(root))
      return 0;
    try (Stream<Path> files = Files.walk(root))
    {
      return files.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().startsWith(".block-")).mapToLong(p -> p.toFile().length()).sum();
    }
  }

  /** Is this path a container of the store? */
  boolean isContainer(String path)
  {
    String container = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
    return !container.isEmpty() && !container.startsWith(".") && Files.isDirectory(this.directory.resolve(container));
  }

  void handle(Request request, String path) throws Exception
  {
    int idx = path.indexOf('/');
    String container = (idx < 0) ? path : path.substring(0, idx);
    String blobName = (idx < 0) ? "" : path.substring(idx + 1);
    Map<String, String> query = request.getQuery();
    String method = request.getMethod();

    /* The access: what the method needs against what the signature grants. */
    String needed = blobName.isEmpty() ? (method.equals("GET") && "list".equals(query.get("comp")) ? "l" : "r")
        : (method.equals("GET") || method.equals("HEAD")) ? "r" : method.equals("DELETE") ? "d" : "w";
    String permissions = query.getOrDefault("sp", "");
    String expiry = query.getOrDefault("se", "");
    boolean signed = MessageDigest.isEqual(query.getOrDefault("sig", "").getBytes(StandardCharsets.UTF_8),
        sign(container, permissions, expiry).getBytes(StandardCharsets.UTF_8));
    if (!signed || Instant.parse(expiry).isBefore(Instant.now()) || !permissions.contains(needed))
    {
      sendError(request, 403, "AuthenticationFailed", "The signature is not good, has expired or does not allow this");
      return;
    }
    Path root = this.directory.resolve(container);
    if (blobName.isEmpty())
    {
      if ("list".equals(query.get("comp")))
        list(request, container, root, query.getOrDefault("prefix", ""), query.get("delimiter"));
      else
        sendProperties(request, root);
      return;
    }
    if (blobName.contains("..") || blobName.startsWith("/") || blobName.contains("\\"))
    {
      sendError(request, 400, "InvalidResourceName", "Invalid blob name");
      return;
    }
    Path file = root.resolve(blobName);
    if (method.equals("PUT"))
      put(request, root, file, query);
    else if (!Files.isRegularFile(file))
      sendError(request, 404, "BlobNotFound", "The blob does not exist");
    else if (method.equals("HEAD"))
      sendProperties(request, file);
    else if (method.equals("GET"))
      get(request, file);
    else if (method.equals("DELETE"))
    {
      Files.delete(file);
      request.getExchange().getResponseHeaders().set("x-ms-request-id", this.tokens.randomText(8));
      request.send(202, null, new byte[0]);
    }
    else
      sendError(request, 405, "UnsupportedHttpVerb", "Unsupported method");
  }

  private void list(Request request, String container, Path root, String prefix, String delimiter) throws IOException
  {
    /* Blobs and, with a delimiter, the "folders" below the prefix. */
    List<String> names = new ArrayList<String>();
    try (Stream<Path> files = Files.walk(root))
    {
      files.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().startsWith(".block-"))
          .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
    }
    names.sort(null);
    TreeSet<String> prefixes = new TreeSet<String>();
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    xml.append("<EnumerationResults ServiceEndpoint=\"").append(escape(this.baseURL)).append("/\" ContainerName=\"").append(escape(container)).append("\">");
    xml.append("<Prefix>").append(escape(prefix)).append("</Prefix>");
    if (delimiter != null)
      xml.append("<Delimiter>").append(escape(delimiter)).append("</Delimiter>");
    xml.append("<Blobs>");
    for (String name : names)
    {
      if (!name.startsWith(prefix))
        continue;
      int idx = (delimiter == null || delimiter.isEmpty()) ? -1 : name.indexOf(delimiter, prefix.length());
      if (idx >= 0)
      {
        prefixes.add(name.substring(0, idx + delimiter.length()));
        continue;
      }
      Path file = root.resolve(name);
      xml.append("<Blob><Name>").append(escape(name)).append("</Name><Properties>");
      xml.append("<Last-Modified>").append(HTTP_DATE.format(Files.getLastModifiedTime(file).toInstant())).append("</Last-Modified>");
      xml.append("<Etag>").append(etagOf(file)).append("</Etag>");
      xml.append("<Content-Length>").append(Files.size(file)).append("</Content-Length>");
      // Every blob is given as application/octet-stream, because no content type is kept from the
      // upload, unlike Azure, which stores the type given when the blob was written.
      xml.append("<Content-Type>application/octet-stream</Content-Type><BlobType>BlockBlob</BlobType>");
      xml.append("<LeaseStatus>unlocked</LeaseStatus><LeaseState>available</LeaseState></Properties></Blob>");
    }
    for (String blobPrefix : prefixes)
      xml.append("<BlobPrefix><Name>").append(escape(blobPrefix)).append("</Name></BlobPrefix>");
    // The list is never split into pages: every match comes in one answer with an empty
    // NextMarker, while Azure stops at a page size and hands back a marker.
    xml.append("</Blobs><NextMarker/></EnumerationResults>");
    request.getExchange().getResponseHeaders().set("x-ms-request-id", this.tokens.randomText(8));
    request.send(200, "application/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void get(Request request, Path file) throws IOException
  {
    byte[] content = Files.readAllBytes(file);
    String range = request.getHeader("x-ms-range");
    if (range == null)
      range = request.getHeader("Range");
    setHeaders(request, file);
    Matcher matcher = (range == null) ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
    if (matcher != null && matcher.matches())
    {
      long start = Long.parseLong(matcher.group(1));
      long end = matcher.group(2).isEmpty() ? content.length - 1 : Math.min(Long.parseLong(matcher.group(2)), content.length - 1);
      if (start >= content.length)
      {
        sendError(request, 416, "InvalidRange", "The range is not satisfiable");
        return;
      }
      byte[] part = new byte[(int) (end - start + 1)];
      System.arraycopy(content, (int) start, part, 0, part.length);
      request.getExchange().getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
      request.send(206, "application/octet-stream", part);
    }
    else
    {
      request.send(200, "application/octet-stream", content);
    }
  }

  /* A whole blob, a block of a blob, or the block list that makes the blob of its blocks. */
  private void put(Request request, Path root, Path file, Map<String, String> query) throws Exception
  {
    Files.createDirectories(file.getParent());
    String comp = query.get("comp");
    if ("block".equals(comp))
    {
      Files.write(blockFile(file, query.get("blockid")), request.getBody());
    }
    else if ("blocklist".equals(comp))
    {
      // Latest, Uncommitted and Committed ids are all looked up among the uncommitted block files,
      // which are deleted once committed, so a later block list naming an already committed block
      // fails here, unlike Azure.
      Matcher matcher = Pattern.compile("<(Latest|Uncommitted|Committed)>([^<]*)</").matcher(new String(request.getBody(), StandardCharsets.UTF_8));
      List<Path> blocks = new ArrayList<Path>();
      while (matcher.find())
      {
        Path block = blockFile(file, matcher.group(2).trim());
        if (!Files.isRegularFile(block))
        {
          sendError(request, 400, "InvalidBlockList", "Unknown block " + matcher.group(2));
          return;
        }
        blocks.add(block);
      }
      Path assembled = Files.createTempFile(file.getParent(), ".block-", ".tmp");
      for (Path block : blocks)
        Files.write(assembled, Files.readAllBytes(block), java.nio.file.StandardOpenOption.APPEND);
      Files.move(assembled, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      for (Path block : blocks)
        Files.deleteIfExists(block);
    }
    else
    {
      Files.write(file, request.getBody());
    }
    if (Files.isRegularFile(file))
      setHeaders(request, file);
    request.getExchange().getResponseHeaders().set("x-ms-request-server-encrypted", "false");
    request.send(201, null, new byte[0]);
  }

  private static Path blockFile(Path file, String blockId)
  {
    String name = Base64.getUrlEncoder().withoutPadding().encodeToString((file.getFileName() + "/" + blockId).getBytes(StandardCharsets.UTF_8));
    return file.getParent().resolve(".block-" + name);
  }

  private void sendProperties(Request request, Path path) throws IOException
  {
    if (!Files.exists(path))
    {
      sendError(request, 404, "ContainerNotFound", "The container does not exist");
      return;
    }
    setHeaders(request, path);
    if (Files.isRegularFile(path))
    {
      // The length of the blob, without its content.
      request.getExchange().getResponseHeaders().set("Content-Length", Long.toString(Files.size(path)));
      request.getExchange().getResponseHeaders().set("Content-Type", "application/octet-stream");
    }
    request.getExchange().sendResponseHeaders(200, -1);
  }

  private void setHeaders(Request request, Path path) throws IOException
  {
    request.getExchange().getResponseHeaders().set("ETag", etagOf(path));
    request.getExchange().getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(path).toInstant()));
    request.getExchange().getResponseHeaders().set("x-ms-request-id", this.tokens.randomText(8));
    request.getExchange().getResponseHeaders().set("x-ms-version", "2019-02-02");
    if (Files.isRegularFile(path))
      request.getExchange().getResponseHeaders().set("x-ms-blob-type", "BlockBlob");
  }

  private static String etagOf(Path path) throws IOException
  {
    // The ETag comes from the modification time and the size, so two writes of the same size in
    // one millisecond keep the same ETag, while Azure changes it on every write.
    return "\"0x" + Long.toHexString(Files.getLastModifiedTime(path).toMillis() * 31 + (Files.isRegularFile(path) ? Files.size(path) : 0)).toUpperCase() + "\"";
  }

  private void sendError(Request request, int status, String code, String message) throws IOException
  {
    Message.print("BlobService", "Refused " + request.getMethod() + " " + request.getExchange().getRequestURI().getPath() + ": " + code);
    String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + code + "</Code><Message>" + escape(message) + "</Message></Error>";
    request.getExchange().getResponseHeaders().set("x-ms-error-code", code);
    request.send(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
  }

  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
