/*
 * Exercises the publication store of MappingService3DM, loaded into a ServiceContainer on a
 * temporary data folder. Helpers register users with hashed passwords and resources pointing at
 * files, and build unsaved publications holding one workspace resource. One test stores a
 * publication, waits for the store's XML files to settle, unloads the service and loads a new one
 * on the same folder to read it back. Others check that clear-text passwords are hashed at load,
 * that validateReferences drops permissions of deleted users, and the naming, reference and access
 * rules of publications.
 */
package com.torvibex.orbitx.publisher.service;

import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.publication.PublicationPermission;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.mapping3d.model.workspace.Workspace;
import com.torvibex.mapping3d.model.workspace.WorkspaceResource;
import com.torvibex.orbitx.publisher.util.rest.RestException;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.toolx.network.container.ServiceContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The publications of the 3DM publisher service, loaded in a service container on a data folder:
 * a publication of a project is written and read back by a new service, and the rules that guard
 * what a publication holds and who may open it.
 */
class PublicationTest {

    /**
     * JUnit gives each test a new empty folder, so no store data carries over between tests.
     */
    @TempDir
    Path data;

    /** The publisher service on the data folder, as the container loads it. */
    static MappingService3DM load(ServiceContainer container, Path data) throws Exception {
        // Declares the service with a datapath parameter and the folder as its location, then
        // finds it under the same name; the cast expects the container to hand back the
        // MappingService3DM instance.
        container.load(new ServiceDeclaration("MappingService3DM", MappingService3DM.class.getName(),
                new String[] {"datapath=" + data}, new DataKey("Configuration", ""), data.toFile()));
        return (MappingService3DM) container.find("MappingService3DM");
    }

    /**
     * Stores a user whose password is the hash of the name plus "-pw"; for example, "carol" gets
     * the hash of "carol-pw", the clear text later tests and sessions log in with.
     */
    static User user(MappingService3DM service, String name) throws Exception {
        User user = new User();
        user.username = name;
        user.password = PasswordUtil.hashPassword(name + "-pw");
        // The entity returned by add is kept, since callers read its id afterwards.
        return service.findEntityManager(User.class).add(user);
    }

    /**
     * The resource is named after the bare file name, for example "roads.geojson", and points at
     * the full path; its type is left unset here.
     */
    static Resource resource(MappingService3DM service, Path file) throws Exception {
        Resource resource = new Resource();
        resource.name = file.getFileName().toString();
        resource.file = file.toString();
        return service.findEntityManager(Resource.class).add(resource);
    }

    /**
     * Builds a publication without storing it: "named" user mode, a new workspace with one entry
     * for the resource. Callers adjust its fields before adding it through the PublicationManager.
     */
    static Publication publication(String name, User creator, Resource resource) {
        Publication publication = new Publication();
        publication.name = name;
        publication.userMode = "named";
        publication.createdByUser = creator;
        publication.workspace = new Workspace();
        publication.workspace.workspaceResources = new ArrayList<WorkspaceResource>();
        WorkspaceResource entry = new WorkspaceResource();
        entry.resource = resource;
        publication.workspace.workspaceResources.add(entry);
        return publication;
    }

    /* Waits until the store's writer has written the file whole: it reads as XML and stays the same a moment. */
    static void waitFor(Path file) throws Exception {
        // Polls every 100 ms, up to 100 times, so the wait lasts about ten seconds at most.
        String last = null;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            // A file not yet present, or one that fails to parse as XML, counts as unfinished and
            // the loop polls again.
            if (!Files.exists(file)) continue;
            String text = Files.readString(file);
            try {
                javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new org.xml.sax.InputSource(new java.io.StringReader(text)));
            } catch (org.xml.sax.SAXException partial) {
                continue;
            }
            // Returns only after two consecutive polls read the same well-formed text, that is,
            // after at least 100 ms without change.
            if (text.equals(last)) return;
            last = text;
        }
        // When the time runs out, the assertion fails only if the file never appeared; a file that
        // kept changing still passes.
        assertTrue(Files.exists(file), "not written: " + file);
    }

    @Test
    void aPublicationOfAProjectIsWrittenAndReadBack() throws Exception {
        /* The project: a point dataset the publication shows. */
        Path project = Files.writeString(data.resolve("roads.geojson"),
                "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"Main\"},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.35,50.85]}}]}");
        Path store = Files.createDirectories(data.resolve("service"));

        ServiceContainer container = new ServiceContainer();
        // The service keeps its store in the "service" subfolder, while the project file sits
        // beside it in the data folder.
        MappingService3DM service = load(container, store);
        User carol = user(service, "carol");
        User dave = user(service, "dave");
        Resource roads = resource(service, project);
        Publication publication = publication("roads", dave, roads);
        publication.description = "Roads of the north";
        publication.tags = new ArrayList<String>(List.of("north"));
        PublicationPermission permission = new PublicationPermission();
        permission.scope = "user";
        permission.user = carol;
        publication.publicationPermissions = new ArrayList<PublicationPermission>(List.of(permission));
        // Adding through PublicationManager writes publications/roads.xml at once, the file name
        // taken from the publication name.
        Long id = ((PublicationManager) service.findEntityManager(Publication.class)).add(publication).id;
        assertTrue(Files.exists(store.resolve("publications/roads.xml")));
        /* Users and resources are written by the store's writer a moment after a change. */
        waitFor(store.resolve("config/user.xml"));
        waitFor(store.resolve("config/resource.xml"));
        // Every XML file under the store is also waited on, so none is still being written when
        // the service is unloaded.
        try (java.util.stream.Stream<Path> files = Files.walk(store)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".xml")).toArray(Path[]::new)) waitFor(file);
        }
        // The first service is unloaded before a second one opens the same store.
        container.unload(service);

        /* A new service on the same data reads it back. */
        MappingService3DM again = load(new ServiceContainer(), store);
        PublicationManager publications = (PublicationManager) again.findEntityManager(Publication.class);
        Publication read = publications.findByName("roads");
        assertNotNull(read);
        assertEquals(id, read.id);
        assertEquals("Roads of the north", read.description);
        assertEquals(List.of("north"), read.tags);
        assertEquals(dave.id, read.createdByUser.id);
        // The workspace entry read back refers to the resource by id, so the full resource is
        // fetched through its own manager.
        Resource shown = again.findEntityManager(Resource.class).findById(read.workspace.workspaceResources.get(0).resource.id);
        assertEquals(project.toString(), shown.file);
        // The type was never set when the resource was added, yet the reloaded resource reads
        // "geojson".
        assertEquals("geojson", shown.type);
        UserGroupManager groups = (UserGroupManager) again.findEntityManager(UserGroup.class);
        // carol holds a user permission and dave created the publication, so both are let in; erin
        // has neither.
        assertTrue(MappingOperations.checkPublicationUserAccess(carol, groups, read));
        assertTrue(MappingOperations.checkPublicationUserAccess(dave, groups, read));
        // erin is created in the reloaded service only for this refusal.
        assertFalse(MappingOperations.checkPublicationUserAccess(user(again, "erin"), groups, read));
    }

    @Test
    void clearTextPasswordsOfTheUserStoreAreHashedAtLoad() throws Exception {
        Path store = Files.createDirectories(data.resolve("service"));
        ServiceContainer container = new ServiceContainer();
        MappingService3DM service = load(container, store);
        for (String name : List.of("carol", "dave", "erin")) user(service, name);
        // The user file must be fully written before it is edited below.
        waitFor(store.resolve("config/user.xml"));
        container.unload(service);

        /* The passwords written in clear text after "plain:", one left as the bare word. */
        String users = Files.readString(store.resolve("config/user.xml"));
        // Each stored hash is replaced in the text: carol's and dave's by "plain:" plus their
        // clear password, erin's by the bare word "plain"; only carol and dave are checked after
        // reload.
        users = users.replace(PasswordUtil.hashPassword("carol-pw"), "plain:carol-pw")
                .replace(PasswordUtil.hashPassword("dave-pw"), "plain:dave-pw")
                .replace(PasswordUtil.hashPassword("erin-pw"), "plain");
        Files.writeString(store.resolve("config/user.xml"), users);

        // The new service loads the edited file; the password checks below pass only if the
        // "plain:" values were turned into checkable passwords.
        UserManager again = (UserManager) load(new ServiceContainer(), store).findEntityManager(User.class);
        assertTrue(PasswordUtil.checkUserPassword(again.findByUsername("carol"), "carol-pw"));
        assertTrue(PasswordUtil.checkUserPassword(again.findByUsername("dave"), "dave-pw"));
    }

    @Test
    void referencesToDeletedUsersAreDroppedFromThePublications() throws Exception {
        // Here the service uses the data folder itself as its store.
        MappingService3DM service = load(new ServiceContainer(), data);
        PublicationManager publications = (PublicationManager) service.findEntityManager(Publication.class);
        User owner = user(service, "owner");
        User gone = user(service, "gone");
        Publication site = publication("site", owner, resource(service, Files.writeString(data.resolve("a.csv"), "X;Y\n1;2\n")));
        PublicationPermission permission = new PublicationPermission();
        permission.scope = "user";
        permission.user = gone;
        site.publicationPermissions = new ArrayList<PublicationPermission>(List.of(permission));
        publications.add(site);
        // After the delete, the publication's permission still refers to the removed user until
        // validateReferences runs.
        service.findEntityManager(User.class).delete(gone);

        publications.validateReferences();
        site = publications.findByName("site");
        // The permission naming the deleted user is removed, leaving the list empty.
        assertTrue(site.publicationPermissions.isEmpty());
        site.description = "changed";
        // Updating the cleaned publication must complete without an exception.
        publications.update(site);
    }

    @Test
    void publicationRules() throws Exception {
        MappingService3DM service = load(new ServiceContainer(), data);
        PublicationManager publications = (PublicationManager) service.findEntityManager(Publication.class);
        UserGroupManager groups = (UserGroupManager) service.findEntityManager(UserGroup.class);
        User owner = user(service, "owner");
        User member = user(service, "member");
        User stranger = user(service, "stranger");
        Resource resource = resource(service, Files.writeString(data.resolve("a.csv"), "X;Y\n1;2\n"));
        // The first "site" is accepted; a second add under the same name must fail.
        publications.add(publication("site", owner, resource));

        /* A name is unique, and names no file outside the publication folder. */
        RestException twice = assertThrows(RestException.class, () -> publications.add(publication("site", owner, resource)));
        assertEquals("name_not_unique", twice.getCode());
        // "../escaped" would resolve from the publications folder to data/escaped.xml. The add is
        // refused with HTTP 400, and the missing file shows nothing was written there.
        RestException outside = assertThrows(RestException.class, () -> publications.add(publication("../escaped", owner, resource)));
        assertEquals(400, outside.getResponseCode());
        assertFalse(Files.exists(data.resolve("escaped.xml")));

        /* Linked resources, users and groups must exist. */
        Resource gone = new Resource();
        // Id 99 was never stored, so the publication links to an unknown resource and add rejects
        // it with "invalid_update_property".
        gone.id = 99L;
        assertEquals("invalid_update_property",
                assertThrows(RestException.class, () -> publications.add(publication("other", owner, gone))).getCode());

        /* Access: the admin and the owner; a member of a permitted group; nobody else. */
        UserGroup group = new UserGroup();
        group.name = "surveyors";
        group.users = new ArrayList<User>(List.of(member));
        // The group returned by add is kept, so the permission below refers to the stored group.
        group = (UserGroup) groups.add(group);
        Publication site = publications.findByName("site");
        // An unsaved User named "admin" is still given access.
        User admin = new User();
        admin.username = "admin";
        assertTrue(MappingOperations.checkPublicationUserAccess(admin, groups, site));
        assertTrue(MappingOperations.checkPublicationUserAccess(owner, groups, site));
        // member is refused while no permission names its group.
        assertFalse(MappingOperations.checkPublicationUserAccess(member, groups, site));
        PublicationPermission permission = new PublicationPermission();
        permission.scope = "usergroup";
        permission.userGroup = group;
        site.publicationPermissions = new ArrayList<PublicationPermission>(List.of(permission));
        // The publication is stored with the group permission and then read again, so the checks
        // see the stored version.
        publications.update(site);
        site = publications.findByName("site");
        assertTrue(MappingOperations.checkPublicationUserAccess(member, groups, site));
        assertFalse(MappingOperations.checkPublicationUserAccess(stranger, groups, site));
        // A null user is refused as well.
        assertFalse(MappingOperations.checkPublicationUserAccess(null, groups, site));
    }
}
