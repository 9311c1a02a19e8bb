/*
 * Keeps the publications in an in-memory list, with one XML file per publication in a given
 * directory, and answers lookups, counts and log-table queries about them. The list also serves as
 * the lock object, so lookups called from inside add, update and delete take the same monitor
 * again, which Java allows. load must run first: it fills the list from the files and sets the id
 * counter above the largest loaded id, and add then hands out fresh ids from that counter. Writes
 * pass through checkItemConsistency, saveItem and deleteItem, and saveItem derives the file path
 * from the publication name, so a rename writes a new file and then deletes the old one. Removing
 * a user, group or resource elsewhere is mirrored here by stripping the matching permissions or
 * workspace entries and rewriting the affected files.
 */
package com.torvibex.orbitx.publisher.service;

import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.publication.PublicationPermission;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.mapping3d.model.workspace.Workspace;
import com.torvibex.mapping3d.model.workspace.WorkspaceResource;
import com.torvibex.orbitx.publisher.log.PublicationAccess;
import com.torvibex.orbitx.publisher.log.PublicationSession;
import com.torvibex.orbitx.publisher.publics.model.PublicationSessionStats;
import com.torvibex.orbitx.publisher.publics.model.PublicationUsageError;
import com.torvibex.orbitx.publisher.service.statistics.TagDetails;
import com.torvibex.orbitx.publisher.util.rest.RestException;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * A class that reads and writes publication information.
 * Provides the basic CRUD operations.
 *
 */
public class PublicationManager implements EntityManager<Publication>
{
    /**
     * Gives access to the session manager, the log manager and the other entity managers used to
     * check linked users, groups and resources.
     */
    private MappingService3DM                           service;

    /**
     * Holds the live publication objects; most methods synchronize on this list, and lookups other
     * than list() return these objects rather than copies.
     */
    private ArrayList<Publication>       publications;

    /**
     * Folder that load reads every .xml file from and that getItemFilename resolves each
     * publication's name against.
     */
    private String                                      directory;

    /**
     * Id for the next publication added; load resets it to one above the highest id found in the
     * files.
     */
    private long                                        nextPublicationId = 1;

    /**
     * Workspace ids are handed out here by add and by load, which renumbers every loaded workspace
     * in load order; load does not reset this counter, so a second load continues from where the
     * first stopped.
     */
    private long                                        nextWorkspaceId = 1;

    public PublicationManager( MappingService3DM service, String directory )
    {
        this.service = service;
        this.directory = directory;
        publications = new ArrayList<Publication>( );
    }

    @Override
	public String getEntityName( )
    {
        // Fixed name by which this manager identifies its entity type.
        return "publication";
    }

    /**
     * Deletes every permission with scope "user" whose user id matches, and writes the publication
     * file right after each removal, so a publication holding two matching permissions is written
     * twice. The scope test comes before permission.user is read, so permissions of other scopes
     * are never dereferenced. The file is written with saveItem directly, without the consistency
     * and name checks that update runs.
     */
    public void removeUserPermissions( User user ) throws Exception
    {
        synchronized( publications )
        {
            for( Publication publication : publications )
            {
                if( publication.publicationPermissions == null )
                {
                    continue;
                }
                for( Iterator<PublicationPermission> i = publication.publicationPermissions.iterator( ); i
                    .hasNext( ); )
                {
                    PublicationPermission permission = i.next( );
                    if( Strings.equals( permission.scope, "user" ) )
                    {
                        if( permission.user.id.equals( user.id ) )
                        {
                            i.remove( );
                            saveItem( publication );
                        }
                    }
                }
            }
        }
    }

    /**
     * Same cleanup as removeUserPermissions, but for permissions with scope "usergroup" that point
     * at the given group id.
     */
    public void removeUserGroupPermissions( UserGroup userGroup ) throws Exception
    {
        synchronized( publications )
        {
            for( Publication publication : publications )
            {
                if( publication.publicationPermissions == null )
                {
                    continue;
                }
                for( Iterator<PublicationPermission> i = publication.publicationPermissions.iterator( ); i
                    .hasNext( ); )
                {
                    PublicationPermission permission = i.next( );
                    if( Strings.equals( permission.scope, "usergroup" ) )
                    {
                        if( permission.userGroup.id.equals( userGroup.id ) )
                        {
                            i.remove( );
                            saveItem( publication );
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every workspace entry that points at the given resource id and then stores the
     * publication through update, which checks it again and rewrites its file. update replaces the
     * list element with set, which does not change the list's structure, so the enclosing for-each
     * loop can continue safely.
     */
    public void removeResource( Resource resource ) throws Exception
    {
        synchronized( publications )
        {
            for( Publication publication : publications )
            {
                // Tracks whether any entry was removed, so that publications the resource never
                // appeared in are not rewritten.
                boolean needUpdate = false;
                if( ( publication.workspace == null )
                    || ( publication.workspace.workspaceResources == null ) )
                {
                    continue;
                }

                Iterator<WorkspaceResource> it = publication.workspace.workspaceResources.iterator( );
                while( it.hasNext( ) )
                {
                    WorkspaceResource wsResource = it.next( );
                    if( Numbers.equalsLong( wsResource.resource.id, resource.id ) )
                    {
                        it.remove( );
                        needUpdate = true;
                    }
                }
                if( needUpdate )
                {
                    update( publication );
                }
            }
        }
    }

    /**
     * Returns the first live publication whose workspace id matches, or null; workspace ids come
     * from add and load.
     */
    public Publication findPublicationByWorkspaceId( Long id )
    {
        synchronized( publications )
        {
            for( Publication publication : publications )
            {
                if( publication.workspace.id.equals( id ) )
                {
                    return publication;
                }
            }
            return null;
        }
    }

    /**
     * Adds up the reserved minimum concurrent uses and skips null, zero or negative values; for
     * example minimums 3, null, -1 and 2 give 5.
     */
    public int getSumOfConcurrentUseMin()
    {
        int result = 0;
        synchronized( publications )
        {
            for( Publication publication : publications )
            {
                if( ( publication.concurrentUseMin != null )
                    && ( publication.concurrentUseMin > 0 ) )
                {
                    result += publication.concurrentUseMin;
                }
            }
            return result;
        }
    }

    /**
     * Counts how many reserved session slots other publications still hold. For each publication
     * except the requesting one, it subtracts the current session count from the reserved minimum
     * and adds only positive remainders. For example, A reserves 5 with 2 sessions open, giving 3;
     * B reserves 1 with 4 sessions open, giving -3, which is dropped; the result is 3. Skipping
     * the requesting publication keeps its own reservation from counting against it.
     */
    public int getRemainingConcurrentUseMin(Long publicationId)
    {
        int result = 0;
        synchronized( publications )
        {
            for( Publication publication : publications )
            {
                // Compares the primitive values, because == on two Long objects would compare
                // references.
                if(publication.id.longValue() == publicationId.longValue())
                    continue;
                if( ( publication.concurrentUseMin != null ) )
                {
                    int remaining = publication.concurrentUseMin
                            - service.getSessionManager().getPublicationSessionCount( publication.id, null );
                    if( remaining > 0 )
                    {
                        result += remaining;
                    }
                }
            }
            Message.print("PublicationManager", "Found "+result+" remaining reserved sessions for session request for publication id: "+publicationId);
            return result;
        }
    }

    /**
     * Returns the live workspace object of the first matching publication, so changes to it affect
     * the stored publication.
     */
    public Workspace findWorkspaceById( Long id )
    {
        synchronized( publications )
        {
            for( Publication publication : publications )
            {
                if( publication.workspace.id.equals( id ) )
                {
                    return publication.workspace;
                }
            }
            return null;
        }
    }

    /**
     * Search the publication with the corresponding name in the
     * ArrayList.
     *
     * @return the found Publication, else returns null.
     */
    public Publication findByName( String name )
    {
        // Entries that are null or have no name are logged as warnings and skipped, so a bad entry
        // does not stop the search; the first name match wins.
        synchronized( publications )
        {
            for( Publication publication : publications )
            {
                if( publication == null )
                {
                    Message.printWarning( "PublicationManager", "Found null in the publication list!" );
                    continue;
                }

                if( publication.name == null )
                {
                    Message.printWarning( "PublicationManager", "Found publication with null name in the publication list!" );
                    continue;
                }

                if( Strings.equals( publication.name, name ) )
                {
                    return publication;
                }
            }
            return null;
        }
    }

    @Override
	public Publication findById( Long id )
    {
        // A null id returns null at once, before the loop would call equals with it.
        if( id == null )
        {
            return null;
        }
        synchronized( publications )
        {
            for( Publication publication : publications )
            {
                if( publication.id.equals( id ) )
                {
                    return publication;
                }
            }
            return null;
        }
    }

    @Override
	public Publication findByProperty( String name, String value, boolean caseInsensitive )
    {
        // Lookup by property is not supported for publications.
        return null;
    }

    /**
     * Get the publications associated to the Ids in parameter.
     *
     * @param ids The Ids to find.
     * @return The array of Publication.
     */
    @Override
    public Publication[] listByIds( Long[] ids )
    {
        // Matches ids with Arrays.binarySearch, which gives defined results only on an array
        // sorted in ascending order, so callers must pass the ids sorted. The publications
        // returned are the live objects, not the copies that list() makes.
        List<Publication> result = new ArrayList<Publication>( );
        synchronized( publications )
        {
            for( Publication publication : publications )
            {
                if( Arrays.binarySearch( ids, publication.id ) >= 0 )
                {
                    result.add( publication );
                }
            }
        }

        return result.toArray( new Publication[0] );
    }

    /**
     * Get copies of all the publications
     *
     * @return The array of Publication.
     */
    @Override
	public Publication[] list( )
    {
        // Makes deep copies by serializing each publication and reading it back, so callers can
        // change the result without touching the stored objects; validateReferences and
        // updateAllTags depend on this.
        Publication[] result;

        synchronized( publications )
        {
            result = new Publication[publications.size( )];
            for( int i = 0; i < publications.size( ); i++ )
            {
                DataKey xml = ModelUtil.serializeModel( Publication.class, publications.get( i ) );
                result[i] = ModelUtil.deserializeModel( Publication.class, xml );
            }
        }

        return result;
    }

    /**
     * Check if no publication in the ArrayList has the same name as in parameter.
     *
     * @return true if the name is unique.
     */
    private boolean isNameUnique( Publication publication )
    {
        // The publication with the same id is skipped, so an update that keeps its name does not
        // clash with itself; entries with a null name never count as a clash.
        synchronized( publications )
        {
            boolean unique = true;
            for( Publication pub : publications )
            {
                if( !pub.id.equals( publication.id )&&(pub.name != null && Strings.equals( pub.name, publication.name ) ))
                {
                    unique = false;
                    break;
                }
            }
            return unique;
        }
    }

    /**
     * Add the Publication in parameter to the ArrayList, assigning new
     * publication and workspace ids.
     *
     * @param publication The Publication to add.
     * @throws Exception If the publication is inconsistent, its name is not
     *         unique or it cannot be saved.
     * @return The added publication.
     */
    @Override
    public Publication add( Publication publication ) throws Exception
    {
        // Order matters here. The consistency check may throw before any id is used. Ids are then
        // assigned, and the name check runs after them; because the new id is above every existing
        // one, the id-skip in isNameUnique cannot hide a real clash. The file is written before
        // the object joins the list, so a failed write leaves the list unchanged.
        synchronized( publications )
        {
            checkItemConsistency( publication );
            // Postfix increment: the publication gets the current counter value and the counter
            // moves on by one.
            publication.id = nextPublicationId++;
            publication.workspace.id = nextWorkspaceId++;
            if( !isNameUnique( publication ) )
            {
                throw new RestException( 400, "name_not_unique",
                    "The publication name is not unique." );
            }
            saveItem( publication );
            publications.add( publication );
            return publication;
        }
    }

    /**
     * Update the Publication in parameter.
     *
     * @param publication The Publication to update.
     * @throws Exception If the publication is not found, is inconsistent, its
     *         name is not unique or it cannot be saved.
     */
    @Override
    public void update( Publication publication ) throws Exception
    {
        synchronized( publications )
        {
            // Looks up the stored object by id. Its old name is needed later to remove the old
            // file after a rename.
            Publication foundPub = findById( publication.id );
            int index = publications.indexOf( foundPub );
            if( foundPub == null )
            {
                throw new RestException( 404, "not_found",
                    "Publication with id '" + publication.id + "' not found." );
            }
            if( !isNameUnique( publication ) )
            {
                throw new RestException( 400, "name_not_unique",
                    "The publication name is not a unique name." );
            }
            checkItemConsistency( publication );
            // The new file is written before the old one is deleted; for example, renaming "a" to
            // "b" writes b.xml and then deletes a.xml. If the name did not change, saveItem
            // overwrote the same file and nothing is deleted.
            saveItem( publication );
            if( !Strings.equals( foundPub.name, publication.name ) )
            {
                deleteItem( foundPub );
            }

            publications.set( index, publication );
        }
    }

    /**
     * Replaces a stored publication and its file without taking the list's lock and without the
     * name and consistency checks; if the id is not found, it does nothing and throws no error.
     */
    public void updateUnsafe( Publication publication ) throws Exception
    {
        Publication foundPub = findById( publication.id );
        int index = publications.indexOf( foundPub );
        if (foundPub != null)
        {
            saveItem( publication );
            publications.set( index, publication );
        }
    }

    /**
     * Delete the Publication from the ArrayList and its file.
     *
     * @param publication The Publication
     * @throws Exception If the publication is not found or its file cannot be deleted.
     */
    @Override
    public void delete( Publication publication ) throws Exception
    {
        synchronized( publications )
        {
            // The file deleted is named after the stored publication, not the passed object, so a
            // caller's changed name cannot point the delete at another file.
            Publication foundPub = findById( publication.id );
            int index = publications.indexOf( foundPub );
            if( foundPub == null )
            {
                throw new RestException( 404, "not_found",
                    "Publication with id '" + publication.id + "' not found." );
            }
            deleteItem( foundPub );
            publications.remove( index );
        }
    }

    public void load( ) throws Exception
    {
        synchronized( publications )
        {
            // The list is cleared first, so load replaces the whole state rather than merging into
            // it.
            publications.clear( );

            // Load every XML file in the publication directory.
            String[] filenames = FileSystem.listFiles( directory );
            for( String filename : filenames )
            {
                // Each file is wrapped in its own try, so a file that cannot be read is logged and
                // skipped and the rest still load.
                try
                {
                    if( Files.hasExtension( filename, "xml" ) )
                    {
                        Publication pub = ModelUtil.readModelFromFile( Publication.class, filename );
                        pub.patchUserMode( );
                        // Workspace ids are not taken from the file; every loaded workspace gets a
                        // new number from the shared counter.
                        pub.workspace.id = nextWorkspaceId++;
                        // Fill in a placeholder creator if it is missing.
                        if (pub.createdByUser == null) {
                            User user = new User();
                            user.clear();
                            // The placeholder creator carries only id 0 after clear(), so later
                            // code can read createdByUser without a null check.
                            user.id = 0l;
                            pub.createdByUser = user;
                        }
                        publications.add( pub );
                        Message.print( "PublicationManager", "Loaded publication '" + pub.name + "'" );
                    }
                }
                catch( Exception e )
                {
                    Message.printError( "PublicationManager", e, "Error while loading publication '" + filename + "'" );
                }
            }
            Message.print( "PublicationManager", "Loaded " + publications.size( ) + " publications." );

            // Make sure that all loaded publications had unique  ids
            nextPublicationId = 0;
            // Finds the highest loaded id; the counter starts at zero, so an empty or id-less set
            // of files ends with next id 1.
            for( int i = 0; i < publications.size( ); i++ )
            {
                Publication publication = publications.get( i );
                if( publication.id != null )
                {
                    if( publication.id > nextPublicationId )
                    {
                        nextPublicationId = publication.id;
                    }
                }
            }
            nextPublicationId++;
            // Gives new ids to entries with no id or with an id already used by an earlier entry;
            // the first holder of an id keeps it. For example, ids 4, null, 7, 4 give a next id of
            // 8; the null entry becomes 8 and the second 4 becomes 9, and both are written back.
            for( int i = 0; i < publications.size( ); i++ )
            {
                Publication pub = publications.get( i );
                // Only earlier entries are compared, and those already hold their final ids,
                // because ids handed out here lie above every loaded id.
                boolean duplicateId = false;
                if( pub.id != null )
                {
                    for( int j = 0; j < i; j++ )
                    {
                        Publication pub2 = publications.get( j );
                        if( ( pub2.id != null ) && Numbers.equalsLong( pub2.id, pub.id ) )
                        {
                            duplicateId = true;
                        }
                    }
                }
                if( ( pub.id == null ) || duplicateId )
                {
                    pub.id = nextPublicationId++;
                    saveItem( pub );
                    Message.print( "PublicationManager", "Saved publication " + pub.toString( ) + " to make id unique." );
                }
            }
        }
    }

    /**
     * Reads login rows for one publication; days of -1 means no time limit, otherwise only rows
     * from the last days days up to now are kept.
     */
    public PublicationAccess[] getPublicationAccessLogs( Long publication_id, Long days )
    {
        I_Table logTable = service.getLogManager( ).getTable( "log_publisher_publication_logins" );
        ArrayList<PublicationAccess> logs = new ArrayList<PublicationAccess>( );

        try
        {
            Long[] pids = { publication_id };
            RowFilter filter = new RowFilter( "publication_id", pids );

            // add time filtering if necessary
            if( days != -1 )
            {
                Calendar c = Calendar.getInstance( );
                Long now = c.getTimeInMillis( );
                // days is a Long, so the product is computed in long arithmetic; for example, 7
                // days gives a window of 604800000 ms.
                Long min_timestamp = now - days * 24 * 60 * 60 * 1000;

                Long[] min_ts = { min_timestamp };
                Long[] max_ts = { now };

                Message.print( "PublicationManager", "Min timestamp " + min_timestamp );
                Message.print( "PublicationManager", "Max timestamp " + now );

                RowFilterRestriction minTime = new RowFilterRestriction( "timestamp", ">=", min_ts );
                RowFilterRestriction maxTime = new RowFilterRestriction( "timestamp", "<=", max_ts );
                filter.addRestriction( minTime );
                filter.addRestriction( maxTime );
            }

            I_QueryResult result = logTable.query( 0, null, filter, null );
            while( result.next( ) )
            {
                String rowLine = result.getString( 1 ) 
                              + " - " + result.getString( 2 ) 
                              + " - " + result.getString( 3 ) 
                              + " - " + result.getString( 4 ) 
                              + " - " + result.getString( 5 ) 
                              + " - " + result.getString( 6 );
                
                // Builds the entry from columns 1 to 9 by position, parsing columns 1, 2, 6, 8 and
                // 9 as numbers, so the argument order must follow the table's column order.
                PublicationAccess log = new PublicationAccess( 
                        Numbers.parseLong( result.getString( 1 ) ), 
                        Numbers.parseLong( result.getString( 2 ) ), 
                        result.getString( 3 ), 
                        result.getString( 4 ), 
                        result.getString( 5 ), 
                        Numbers.parseLong( result.getString( 6 ) ), 
                        result.getString( 7 ), 
                        Numbers.parseLong( result.getString( 8 ) ), 
                        Numbers.parseLong( result.getString( 9 ) ) );
                // Do not count the accesses of the admin user.
                if( !Strings.equals( log.username, "admin" ) )
                {
                    logs.add( log );
                }
            }
        }
        catch( Exception e )
        {
            // Any failure during the query or parsing is logged, and the rows collected so far are
            // still returned.
            Message.printError( "PublicationManager", e, "Error reading publication access log table." );
        }

        return logs.toArray( new PublicationAccess[0] );
    }

    public PublicationSessionStats[] getPublicationSessionStats( Long publication_id )
    {
        ArrayList<PublicationSessionStats> stats = new ArrayList<PublicationSessionStats>( );
        // A null id means stats for every loaded publication; otherwise one entry is built for the
        // given id, even if no publication has that id.
        Boolean all_pubs = publication_id == null;

        if( !all_pubs )
        {
            PublicationSessionStats stat = new PublicationSessionStats( );
            // The session manager's int count is stored as a long.
            stat.session_count = Numbers.intToLong(service.getSessionManager( ).getPublicationSessionCount( publication_id, null ));
            stat.publication_id = publication_id;
            stats.add( stat );
        }
        else
        {
            synchronized( publications )
            {
                for( Publication pub : publications )
                {
                    PublicationSessionStats stat = new PublicationSessionStats( );
                    stat.session_count = Numbers.intToLong(service.getSessionManager( ).getPublicationSessionCount( pub.id, null ));
                    stat.publication_id = pub.id;
                    stats.add( stat );
                }
            }
        }

        return stats.toArray( new PublicationSessionStats[0] );
    }

    /**
     * Reads usage-error rows; a null max age passes no filter and returns every row, otherwise
     * only rows whose timestamp is at least now minus the max age, so 3600000 keeps the last hour.
     */
    public PublicationUsageError[] getPublicationUsageErrors( Long maxAgeMillis )
    {
        ArrayList<PublicationUsageError> errors = new ArrayList<PublicationUsageError>( );
        I_Table errorTable = service.getLogManager( ).getTable( "log_publisher_publication_events" );

        RowFilter filter = null;
        if(maxAgeMillis != null){
            Long currentTimestamp = (new Date( ).getTime( ));
            Long minimumTimestamp = currentTimestamp-maxAgeMillis;

            Long[] min_ts = { minimumTimestamp};
            Message.print("PublicationManager", "minimum timestamp filter"+minimumTimestamp.toString());
            filter = new RowFilter();
            filter.addRestriction(new RowFilterRestriction( "timestamp", ">=", min_ts));
        }

        try
        {
            if(filter != null)
                Message.print("PublicationManager", "filter on query"+filter.toString());
            I_QueryResult result = errorTable.query( 0, null, filter, null );
            while( result.next( ) )
            {
                // Builds each error from columns 1 to 8 by position, with columns 1, 2 and 7
                // parsed as numbers.
                errors.add( new PublicationUsageError(
                        Numbers.parseLong(result.getString( 1 )),
                        Numbers.parseLong(result.getString( 2 )),
                        result.getString( 3 ),
                        result.getString( 4 ),
                        result.getString( 5 ),
                        result.getString( 6 ),
                        Numbers.parseLong(result.getString( 7 )),
                        result.getString( 8 )) );
            }
        }
        catch( Exception e )
        {
            Message.printError( "PublicationManager", e, "Error reading publication error log table." );
        }

        return errors.toArray( new PublicationUsageError[0] );
    }

    /**
     * Get a list of publication sessions
     *
     * @param publicationId The publication instance id or null to get all
     * sessions
     * @param hideAdminTest Whether sessions of the admin user are skipped
     * @return At most 1000 publication sessions.
     */
    public PublicationSession[] getPublicationSessionHistory(Long publicationId, Boolean hideAdminTest)
    {
        // A null publication id passes no filter, so rows of every publication are read.
        ArrayList<PublicationSession> result = new ArrayList<PublicationSession>( );
        try
        {
            RowFilter filter = null;
            I_Table sessionsTable = service.getLogManager( ).getTable( "log_publisher_publication_sessions" );
            if( publicationId != null )
            {
                Long[] pids ={ publicationId };
                filter = new RowFilter( "publication_id", pids );
            }
            I_QueryResult tableResult = sessionsTable.query( 0, null, filter, new int[]{-1} );
            while( tableResult.next( ) )
            {
                PublicationSession session = new PublicationSession( 
                        Numbers.parseLong( tableResult.getString( 1 ) ),
                        Numbers.parseLong( tableResult.getString( 2 ) ),
                        tableResult.getString( 3 ),
                        Numbers.parseLong( tableResult.getString( 4 ) ),
                        tableResult.getString( 5 ),
                        tableResult.getString( 6 ),
                        tableResult.getString( 7 ),
                        Numbers.parseLong( tableResult.getString( 8 ) ),
                        tableResult.getString( 9 ) );
                // Admin rows are skipped before the count is checked, so they do not use up the
                // 1000-row limit; only rows that are kept count.
                if(hideAdminTest && Strings.equals(session.username, "admin")){
                    continue;
                }else{
                    result.add(session);
                    if(result.size()>=1000)
                        break;
                }
            }
        }
        catch( Exception e )
        {
            // Any failure is logged, and the sessions gathered up to that point are returned.
            Message.printError( "PublicationManager", e, "Error reading publication session log table." );
        }
        return result.toArray( new PublicationSession[0] );
    }
    /**
     * Checks publication for data integrity issues and adjusts mapping to prevent certain errors
     *
     * @param publication the publication to be tested and changed
     * @throws Exception On invalid input properties.
     */
    public void checkItemConsistency( Publication publication ) throws Exception
    {
        // Ensure that all linked resources, users and user groups exist and
        // replace them by references that only carry the id.
        ResourceManager resourceMgr = (ResourceManager) service.findEntityManager( Resource.class );
        UserManager userMgr = (UserManager) service.findEntityManager( User.class );
        UserGroupManager userGroupMgr = (UserGroupManager) service.findEntityManager( UserGroup.class );

        // A missing workspace is replaced by an empty one, so add can assign the workspace id
        // afterwards.
        if( publication.workspace == null )
        {
            publication.workspace = new Workspace( );
        }
        if( publication.workspace.workspaceResources != null )
        {
            for( WorkspaceResource wsr : publication.workspace.workspaceResources )
            {
                // Each linked resource must exist; it is then replaced in place by a cleared
                // object holding only its id. Because the change is in place, entries before a
                // missing resource are already replaced when the 400 error is thrown.
                if( resourceMgr.findById( wsr.resource.id ) != null )
                {
                    Resource linkedResource = new Resource( );
                    linkedResource.clear( );
                    linkedResource.id = wsr.resource.id;
                    wsr.resource = linkedResource;
                }
                else
                {
                    throw new RestException( 400, "invalid_update_property", "Linked resource with id '"
                        + wsr.resource.id + "' does not exist." );
                }
            }
        }

        if( publication.publicationPermissions != null )
        {
            for( PublicationPermission pp : publication.publicationPermissions )
            {
                if( Strings.equals( pp.scope, "user" ) )
                {
                    // The user is replaced by an id-only object before the existence check; the
                    // check uses the same id, so the outcome is the same as checking first.
                    User linkedUser = new User( );
                    linkedUser.clear( );
                    linkedUser.id = pp.user.id;
                    pp.user = linkedUser;
                    if( userMgr.findById( pp.user.id ) == null )
                    {
                        throw new RestException( 400, "invalid_update_property", "Linked user with id '"
                            + pp.user.id + "' does not exist." );
                    }
                }
                if( Strings.equals( pp.scope, "usergroup" ) )
                {
                    // Group links are treated like user links, replaced by an object holding only
                    // the id and then checked for existence.
                    UserGroup linkedUserGroup = new UserGroup( );
                    linkedUserGroup.id = pp.userGroup.id;
                    pp.userGroup = linkedUserGroup;
                    if( userGroupMgr.findById( pp.userGroup.id ) == null )
                    {
                        throw new RestException( 400, "invalid_update_property", "Linked usergroup with id '"
                            + pp.userGroup.id + "' does not exist." );
                    }
                }
            }
        }
    }

    public void saveItem( Publication publication ) throws Exception
    {
        // The file path comes from the current name, so saving overwrites any file of that name
        // and a renamed publication lands in a new file.
        String filename = getItemFilename( publication );
        Message.print( "PublicationManager", "Saving publication:"+publication.toString() );
        ModelUtil.writeModelToFile( Publication.class, publication, filename );
    }

    public void deleteItem( Publication publication ) throws Exception
    {
        // Removes the file named after the given object's current name, so a stale name removes
        // the wrong file or none.
        String filename = getItemFilename( publication );
        FileSystem.deleteFile( filename );
    }

    private String getItemFilename( Publication publication ) throws Exception
    {
        // Builds name plus ".xml" inside the directory and compares canonical paths. A name such
        // as "../x" resolves outside the folder and is refused with a 400 error, while "a/b" stays
        // inside and is allowed. Path.startsWith compares whole path elements, so a sibling folder
        // whose name merely begins with the directory's name does not count as inside.
        File file = new File( directory, publication.name + ".xml" );
        File base = new File( directory, "" ).getCanonicalFile( );
        if( !file.getCanonicalFile( ).toPath( ).startsWith( base.toPath( ) ) )
        {
            throw new RestException( 400, "invalid_update_property",
                "The publication name is not valid." );
        }
        return file.getAbsolutePath( );
    }

    public List<String> getAllTags( )
    {
        // Collects tags from copies and keeps one entry per occurrence; for example, two
        // publications tagged "x" put "x" in the list twice.
        List<String> tags = new ArrayList<String>( );
        for( Publication pub : list( ) )
        {
            if( ( pub.tags != null ) && ( pub.tags.size( ) > 0 ) )
            {
                for( String tag : pub.tags ) tags.add( tag );
            }
        }
        return tags;
    }

    public TreeMap<String, TagDetails> getAllTagDetails( )
    {
        // The TreeMap keeps tags sorted, and each occurrence adds one, so a tag listed twice in
        // one publication counts as two.
        TreeMap<String, TagDetails> tagDetails = new TreeMap<String, TagDetails>( );
        for( Publication pub : list( ) )
        {
            if( ( pub.tags != null ) && ( pub.tags.size( ) > 0 ) )
            {
                for( String tag : pub.tags )
                {
                    if( tagDetails.containsKey( tag ) )
                    {
                        TagDetails details = tagDetails.get( tag );
                        details.publications = details.publications + 1;
                    }
                    else
                    {
                        TagDetails details = new TagDetails( tag );
                        details.publications = 1;
                        tagDetails.put( tag, details );
                    }
                }
            }
        }
        return tagDetails;
    }

    /**
     * In all publications 'oldTag' entry is replaced by 'newTag' entry,
     * or removed if 'newTag' is empty.
     *
     * @param oldTag The old tag to replace.
     * @param newTag The new tag.
     */
    public void updateAllTags( String oldTag, String newTag )
    {
        // Holds the lock for the whole pass, so the stored list cannot change between making the
        // copies and updating them. Only the first occurrence of oldTag in each publication is
        // changed, and an empty newTag removes it. update runs for every copy, even one without
        // the tag, so every file is rewritten; a failure is logged and the loop moves on.
        synchronized( publications )
        {
            for( Publication pub : list( ) )
            {
                try
                {
                    int index = pub.tags.indexOf( oldTag );
                    if( index != -1 )
                    {
                        if( !Strings.areEqual( newTag, "" ) )
                            pub.tags.set( index, newTag );
                        else
                            pub.tags.remove( index );
                    }
                    update( pub );
                }
                catch( Exception e )
                {
                    Message.printError( "PublicationManager", e, "Error updating publication " + pub.name );
                }
            }
        }
    }

    public void validateReferences( )
    {
        // The three managers are looked up once and used to test whether each linked user, group
        // and resource still exists.
        UserGroupManager userGroupManager = (UserGroupManager) service
            .findEntityManager( UserGroup.class );
        UserManager userManager = (UserManager) service.findEntityManager( User.class );
        ResourceManager resourceManager = (ResourceManager) service.findEntityManager( Resource.class );
        // The checks run on copies from list(); changed copies are passed to update, which writes
        // them to file and replaces the stored objects.
        for( Publication publication : list( ) )
        {
            boolean changeDetected = false;
            if( publication.publicationPermissions != null )
            {
                for( Iterator<PublicationPermission> i = publication.publicationPermissions.iterator( ); i
                    .hasNext( ); )
                {
                    PublicationPermission pp = i.next( );
                    // A permission whose user or group no longer exists is removed from the copy,
                    // and the flag marks the copy for saving.
                    if( Strings.equals( pp.scope, "user" ) )
                    {
                        if( userManager.findById( pp.user.id ) == null )
                        {
                            changeDetected = true;
                            i.remove( );
                        }
                    }
                    if( Strings.equals( pp.scope, "usergroup" ) )
                    {
                        if( userGroupManager.findById( pp.userGroup.id ) == null )
                        {
                            changeDetected = true;
                            i.remove( );
                        }
                    }
                }
            }
            if( ( publication.workspace != null ) && ( publication.workspace.workspaceResources != null ) )
            {
                for( Iterator<WorkspaceResource> i = publication.workspace.workspaceResources.iterator( ); i
                    .hasNext( ); )
                {
                    WorkspaceResource wsr = i.next( );
                    // Workspace entries whose resource no longer exists are removed, so the
                    // consistency check inside update will not reject the publication.
                    if( resourceManager.findById( wsr.resource.id ) == null )
                    {
                        changeDetected = true;
                        i.remove( );
                    }
                }
            }
            // Only changed copies are written back; a failed update is logged and the remaining
            // publications are still checked.
            if( changeDetected )
            {
                try
                {
                    update( publication );
                    Message.print( "PublicationManager", "Updated publication '" + publication.name
                        + "' due to invalid references." );
                }
                catch( Exception e )
                {
                    Message.printError( "PublicationManager", e, "Error saving publication " + publication.name );
                }
            }
        }
    }
}
