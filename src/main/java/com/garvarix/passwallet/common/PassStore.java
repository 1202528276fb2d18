/*
 * Keeps the in-memory list of passes for one store type, plus static helpers that search, move and
 * save across every store listed by PassHelper.getSections(), each fetched through
 * PassbookController. Changes to the list are made while holding the store's own monitor and are
 * normally followed by sortPasses(), which applies the user's sort order and optional grouping,
 * then saveToDisk(), then a listener callback through updatePass carrying a change code. Each pass
 * has a folder named by its GUID under the store path, so moving, removing and replacing passes
 * also moves or deletes folders on disk. verifyStore2 checks that the folders and the list agree,
 * and recoverCorruptedStore repairs them by dropping entries without folders and queueing unknown
 * folders for import.
 */
package com.garvarix.passwallet.common;

import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.data.tags.TagsManager;
import com.garvarix.passwallet.platform.RavArrayListSerializable;

import java.io.IOException;
import java.util.Calendar;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;
import uk.co.obvetia.ravlib.platform.porting.RavHashMap;

import app.cache.FileUrls;
import app.canvas.PassHelper;
import app.canvas.PassStore2;
import app.crypto.EncryptionEngine;
import app.text.LocalFile;
import app.text.Text;

import errors.ErrorLog;
import logging.Logger;
import files.BaseFile;

import com.garvarix.passwallet.utils.ListSorter;

import sorting.SortByDate;
import sorting.SortByName;
import sorting.SortByStatus;

/**
 * One instance exists per store type code, and the static methods reach the others through
 * PassbookController.getStoreByType.
 */
public class PassStore extends PassStore2
{

    public interface PassStoreInterface
    {
        /**
         * Load phases a store reports to listeners as plain ints; for example, reloadStore sends 3
         * (Loading) and recoverCorruptedStore sends 1 (Recovering).
         */
        public enum LoadState {
            // @formatter:off
            UnInit      ( 0 ),
            Recovering  ( 1 ),
            Recovered   ( 2 ),
            Loading     ( 3 ),
            Loaded      ( 4 );
            // @formatter:on

            private LoadState( final int value )
            {
                mValue = value;
            }

            private final int mValue;

            /**
             * Builds a fresh array in declaration order on each call, so a caller changing it does
             * not affect other callers.
             */
            public static LoadState[] getAll()
            {
                return new LoadState[] { UnInit, Recovering, Recovered, Loading, Loaded };
            }

            /**
             * Linear search over the constants that returns null when no constant carries the
             * value, for example fromValue(7).
             */
            public static LoadState fromValue( int value )
            {
                LoadState result = null;
                for ( LoadState loop : LoadState.values() )
                {
                    if ( value == loop.mValue )
                    {
                        result = loop;
                        break;
                    }
                }
                return result;
            }
        }

        /**
         * Receives the store type code and a LoadState value as a plain int.
         */
        void onStoreStateChanged( int storeType, int loadState );

        /**
         * Change codes sent by this class: 0 when a pass is added, 2 when it is replaced, 1 when
         * it is removed together with its duplicates, and 5 when it is removed without them or
         * moved out of the store.
         */
        void onPassChanged( int storeType, Pass pass, int changeType );
    };

    /**
     * Numeric store codes; the static lookups below fall back to 3 (NotFound) when a pass or path
     * maps to no store.
     */
    public enum StoreType
    {
        // @formatter:off
        Live        ( 1 ),
        Archive     ( 2 ),
        NotFound    ( 3 ),
        Temp        ( 4 ),
        Zip         ( 5 ),
        Constructor ( 6 );
        // @formatter:on

        private StoreType( final int value )
        {
            mValue = value;
        }

        private final int mValue;

        public static StoreType[] getAll()
        {
            return new StoreType[] { Live, Archive, NotFound, Temp, Zip, Constructor };
        }

        /**
         * Returns null for a value that no constant carries.
         */
        public static StoreType fromValue( int value )
        {
            StoreType result = null;
            for ( StoreType loop : StoreType.values() )
            {
                if ( value == loop.mValue )
                {
                    result = loop;
                    break;
                }
            }
            return result;
        }
    };

    /**
     * Builds the keys by which passes are grouped together.
     */
    public static class PassGrouper
    {
        /**
         * Returns false only for a Pass of type 1 or 3 with no positive relevant date, so such
         * undated passes always stay as separate entries; any other object, Pass or not, counts as
         * groupable.
         */
        public boolean isGroupable( Object current )
        {
            boolean result = true;

            if ( current instanceof Pass )
            {
                Pass pass = (Pass) current;

                if ( ( pass.getPassType() == 1 ) || ( pass.getPassType() == 3 ) )
                {
                    if ( pass.getRelevantDateLong() <= 0 )
                    {
                        result = false;
                    }
                }
            }

            return result;
        }

        /**
         * Key precedence: a non-empty grouping identifier together with a non-empty type
         * identifier wins, so type 2, type id "t" and grouping id "g" give "2/t/g". Otherwise
         * types 1 and 3 group by day, and all other types group by type, type identifier and team
         * identifier. Objects that are not passes all receive the same empty key.
         */
        public String getGroupKey( Object current )
        {
            String result = "";

            if ( current instanceof Pass )
            {
                Pass pass = (Pass) current;
                String linkKey = pass.getGroupingIdentifier();
                if ( !linkKey.isEmpty() && !pass.getPassTypeIdentifier().isEmpty() )
                {
                    result = pass.getPassType() + "/" + pass.getPassTypeIdentifier() + "/" + linkKey;
                }
                else
                {
                    if ( ( pass.getPassType() == 1 ) || ( pass.getPassType() == 3 ) )
                    {
                        result = getDateGroupKey( pass );
                    }
                    else
                    {
                        result = pass.getPassType() + "/" + pass.getPassTypeIdentifier() + "/" + pass.getTeamIdentifier();
                    }
                }
            }

            return result;
        }

        /**
         * Uses a default Calendar, so the day of year and year come from the device time zone, and
         * passes whose relevant dates fall on the same local day share a key of the form
         * type/typeId/team/day/year. Without a positive date the serial number alone is the key.
         */
        public final String getDateGroupKey( Pass pass )
        {
            String result = "";
            if ( pass.getRelevantDateLong() > 0 )
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis( pass.getRelevantDateLong() );
                final int dayOfYear = calendar.get( Calendar.DAY_OF_YEAR );
                final int year = calendar.get( Calendar.YEAR );
                result = pass.getPassType() + "/" + pass.getPassTypeIdentifier() + "/" + pass.getTeamIdentifier()
                        + "/" + dayOfYear + "/" + year;
            }
            else
            {
                result = "" + pass.getSerialNumber();
            }

            return result;
        }
    };

    /**
     * Store type code fixed at construction; it selects the section, the folder name and the icon.
     */
    public final int storeType;

    /**
     * Holds PassStoreInterface callbacks; addListener keeps the entries unique, and each
     * notification loop catches and prints a listener's exception so the remaining listeners are
     * still called.
     */
    public final RavArrayListSerializable listeners = new RavArrayListSerializable();

    /**
     * Set by notifyLoaded; when true, verifyStore2 skips the folder count check and goes straight
     * to the corruption report.
     */
    public boolean recoveryNeeded = false;

    /**
     * When false, verifyStore2 still counts and logs but does not report corruption to the
     * controller.
     */
    public boolean autoRecover = true;

    public PassStore( final int _storeType )
    {
        // The superclass receives the section icon looked up for this store type.
        super( PassHelper.getSectionIcon( _storeType ) );
        storeType = _storeType;
    }

    /**
     * Searches the stores in section order and returns the first hit. With a null serial number,
     * the first argument is compared case-insensitively against each pass type identifier;
     * otherwise the serial number and the type identifier must both match.
     */
    static public Pass findPassInAllStores( String folderNameOrTypeId, String serialNumber )
    {
        Pass result = null;

        PassSection[] sectionList = PassHelper.getSections();
        for ( PassSection section : sectionList )
        {
            PassStore store = PassbookController.getInstance().getStoreByType( section.getStoreType() );
            result = ( serialNumber != null ) ? store.findPassByIdentifiers( serialNumber, folderNameOrTypeId ) : store.findPassByName( folderNameOrTypeId );
            if ( result != null )
            {
                break;
            }
        }
        return result;
    }

    static public PassStore getStore( int storeType )
    {
        return PassbookController.getInstance().getStoreByType( storeType );
    }

    /**
     * Finds the store from where the pass folder lives, not from any field on the pass; returns
     * null for a null pass.
     */
    static public PassStore getStoreForPass( final Pass pass )
    {
        PassStore store = null;

        if ( pass != null )
        {
            final String path = pass.getPassFolderPath();
            final String guid = pass.getGuid();
            store = PassStore.getStoreForPath( path, guid );
        }

        return store;
    }

    /**
     * Splits the path on '/', scans from the end for the component equal to the GUID, and takes
     * the component just before it as the store folder name. For example, "/data/live/abc/" with
     * GUID "abc" gives "live", which is then compared with each section folder name. If the GUID
     * is missing or is the first component, targetName stays empty.
     */
    static public PassStore getStoreForPath( final String path, final String guid )
    {
        PassStore result = null;
        String targetName = "";
        int componentIndex = -1;
        String[] components = new Text( path ).split( "/" );
        for ( int loop = components.length - 1; loop >= 0; loop-- )
        {
            if ( components[ loop ].compareTo( guid ) == 0 )
            {
                componentIndex = loop;
                break;
            }
        }

        if ( componentIndex > 0 )
        {
            targetName = components[ componentIndex - 1 ];
        }

        PassSection[] sectionList = PassHelper.getSections();

        for ( PassSection section : sectionList )
        {
            if ( targetName.compareTo( section.getFolderName() ) == 0 )
            {
                result = PassbookController.getInstance().getStoreByType( section.getStoreType() );
                break;
            }
        }
        return result;
    }

    /**
     * Falls back to 3, the NotFound code, when the pass is null or its folder maps to no store;
     * only the null case is written to the error log.
     */
    static public int getStoreTypeFromPass( final Pass pass )
    {
        // not found
        int result = 3;
        if ( pass != null )
        {
            final PassStore store = getStoreForPass( pass );
            if ( store != null )
            {
                result = store.getStoreType();
            }
        }
        else
        {
            ErrorLog.report( "getStoreTypeFromPass1", "null pass", "PassStore" );
        }
        return result;
    }

    /**
     * Uses the same fallback to 3 as getStoreTypeFromPass, without logging.
     */
    static public int getStoreTypeFromPath( String path, String guid )
    {
        // not found
        int result = 3;
        final PassStore store = getStoreForPath( path, guid );
        if ( store != null )
        {
            result = store.getStoreType();
        }
        return result;
    }

    /**
     * Pass ids are values of Pass.computeHash(), and the loop condition stops at the first store
     * that has a match.
     */
    static public Pass findPassById( int passId )
    {
        Pass result = null;

        PassSection[] sectionList = PassHelper.getSections();
        for ( int loop = 0; ( loop < sectionList.length ) && ( result == null ); loop++ )
        {
            PassStore store = PassbookController.getInstance().getStoreByType( sectionList[ loop ].getStoreType() );
            result = store.getPassById( passId );
        }
        return result;
    }

    static public Pass findPassByIdentifiersInAllStores( String serialNumber, String passTypeIdentifier )
    {
        Pass result = null;

        PassSection[] sectionList = PassHelper.getSections();
        for ( int loop = 0; ( loop < sectionList.length ) && ( result == null ); loop++ )
        {
            PassStore store = PassbookController.getInstance().getStoreByType( sectionList[ loop ].getStoreType() );
            result = store.findPassByIdentifiers( serialNumber, passTypeIdentifier );
        }
        return result;
    }

    /**
     * Leaves the pass where it is when either store cannot be resolved; the source store is found
     * from the folder the pass currently points at.
     */
    static public Pass movePassToStore( Pass pass, int desinationStoreType )
    {
        Pass result = pass;

        PassStore destinationStore = getStore( desinationStoreType );
        PassStore sourceStore = getStoreForPass( pass );
        if ( ( destinationStore != null ) && ( sourceStore != null ) )
        {

            result = movePass( pass, sourceStore, destinationStore );
        }

        return result;
    }

    /**
     * Order matters here: the files are moved first. Only if that succeeds is the pass dropped
     * from the source list and reported to source listeners with code 5. It is then repointed at
     * its new folder (destination path plus GUID) and added to the destination, which sorts, saves
     * and reports code 0. If the move fails, both lists stay unchanged. The same Pass object is
     * returned either way.
     */
    public static Pass movePass( Pass pass, PassStore sourceStore, PassStore destinationStore )
    {
        pass.prepareForMove();
        boolean isMoveOK = copyPassFile( pass, destinationStore );
        if ( isMoveOK )
        {
            // remove from the old store without notifying listeners
            sourceStore.removePassFromStore( pass, false );
            sourceStore.updatePass( pass, 5 );

            LocalFile newPassDestination = new LocalFile( FileUrls.toDirectoryUrl( destinationStore.getStorePath() + pass.getGuid() ) );
            pass.setFolderPath( newPassDestination.getAbsolutePath2() );
            destinationStore.addPass( pass );
            newPassDestination.release();
        }
        return pass;
    }

    /**
     * Holds the pass semaphore while its folder is moved to the destination store path under its
     * GUID. Returns false when the source and target resolve to the same absolute path, when the
     * move reports failure or throws, or when waiting for the semaphore is interrupted.
     */
    static public boolean copyPassFile( Pass pass, PassStore destinationStore )
    {
        boolean result = false;

        try
        {
            pass.acquireSemaphore();
            String passPath = pass.getPassFolderPath();
            LocalFile source = new LocalFile( passPath );
            LocalFile target = new LocalFile( destinationStore.getStorePath() + pass.getGuid() + "/" );
            if ( !source.getAbsolutePath2().equals( target.getAbsolutePath2() ) )
            {
                try
                {
                    result = source.moveTo( target );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            source.release();
            target.release();
            pass.releaseSemaphore();
        }
        catch ( InterruptedException e )
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Matches by GUID, which is also the name of each pass folder.
     */
    static public Pass findPassByFolderNameInAllStores( String folderName )
    {
        Pass result = null;
        PassSection[] sectionList = PassHelper.getSections();
        for ( PassSection section : sectionList )
        {
            PassStore store = PassbookController.getInstance().getStoreByType( section.getStoreType() );
            result = store.findPassByFolderName( folderName );
            if ( result != null )
            {
                break;
            }
        }

        return result;
    }

    /**
     * Locks each store while it is sorted and then saved, so the file written follows the current
     * sort setting.
     */
    static public void saveAllStores()
    {
        PassbookController controller = PassbookController.getInstance();
        PassSection[] sectionList = PassHelper.getSections();
        for ( PassSection section : sectionList )
        {
            PassStore store = controller.getStoreByType( section.getStoreType() );
            synchronized ( store )
            {
                store.sortPasses();
                store.saveToDisk();
            }
        }
    }

    /**
     * Codes 0 and 1 sort by name, 2 and 3 by date, and 4 and 5 by status. The comparator gets true
     * for 1, 2 and 4 and false for 0, 3 and 5. Any other code leaves the order unchanged.
     */
    public static void applySortOrder( RavArrayListSerializable source, int listOrder )
    {
        if ( listOrder == 0 )
            ListSorter.sort( source, new SortByName( false ) );
        if ( listOrder == 1 )
            ListSorter.sort( source, new SortByName( true ) );
        if ( listOrder == 3 )
            ListSorter.sort( source, new SortByDate( false ) );
        if ( listOrder == 2 )
            ListSorter.sort( source, new SortByDate( true ) );
        if ( listOrder == 5 )
            ListSorter.sort( source, new SortByStatus( false ) );
        if ( listOrder == 4 )
            ListSorter.sort( source, new SortByStatus( true ) );
    }

    /**
     * Grouping runs after sorting, so each group ends up where its first member landed in the
     * sorted order.
     */
    public static void applySortAndGrouping( RavArrayListSerializable allPasses, int listOrder )
    {
        applySortOrder( allPasses, listOrder );
        if ( Settings.getInstance().isGroupPasses() )
        {
            groupDuplicatePasses( allPasses, new PassGrouper(), true );
        }
    }

    /**
     * Groups passes that share a group key.
     * 
     * @param allPasses
     *            array to be modified
     * @param grouper
     *            decides which passes can be grouped and by which key
     * @param superSort
     *            if true, the other members of a group are inserted right after its first member;
     *            otherwise the first member is replaced by the group list
     */
    public static void groupDuplicatePasses( RavArrayList allPasses, PassGrouper grouper, boolean superSort )
    {
        // Maps each group key to its members in list order, while the first member stays in
        // allPasses as the anchor. Example: in [A1, B, A2, A3], where the A entries share a key,
        // the first loop leaves [A1, B]. The list then becomes [A1, A2, A3, B] with superSort, or
        // [[A1, A2, A3], B] without it. Entries that cannot be grouped, and groups of one, keep
        // their places.
        RavHashMap breakpoints = new RavHashMap();

        // First, remove all the items which should be grouped, and append them to a list...
        for ( int loop = 0; loop < allPasses.size(); loop++ )
        {
            Object current = allPasses.get( loop );
            if ( grouper.isGroupable( current ) )
            {
                RavArrayList list = (RavArrayList) breakpoints.get( grouper.getGroupKey( current ) );
                if ( list == null )
                    // create a new element and working list
                {
                    list = new RavArrayList();
                    list.add( current );
                    breakpoints.put( grouper.getGroupKey( current ), list );
                }
                else
                {
                    // a null placeholder keeps the loop index valid; nulls are filtered out below
                    allPasses.remove( loop );
                    allPasses.add( loop, null );
                    list.add( current );
                }
            }
        }

        // Runs backwards so that removing a null does not shift entries still to be checked.
        for ( int loop = allPasses.size() - 1; loop >= 0; loop-- )
        {
            if ( allPasses.get( loop ) == null )
            {
                allPasses.remove( loop );
            }
        }

        // Second, for each group..
        RavArrayList keylist = breakpoints.getKeys();
        for ( int loop = 0; loop < keylist.getCount(); loop++ )
        {
            RavArrayList group = (RavArrayList) breakpoints.get( (String) keylist.get( loop ) );

            if ( group.getCount() > 1 )
            {
                Object reinsertionPointKey = group.get( 0 );
                // Looks up the anchor index again for each group, because insertions for earlier
                // groups shift positions.
                int index = allPasses.indexOf( reinsertionPointKey );
                if ( !superSort )
                {
                    // ... replace the first member with the whole group
                    allPasses.remove( index );
                    allPasses.add( index, group );
                }
                else
                {
                    // ... add the remaining members right after the first member
                    for ( int loop2 = 1; loop2 < group.getCount(); loop2++ )
                    {
                        Object copied = group.get( loop2 );
                        // Adding at index + loop2 keeps the members contiguous and in their
                        // original relative order right after the anchor.
                        allPasses.add( index + loop2, copied );
                    }
                }
            }
        }
    }

    /**
     * Treats passes with the same computeHash() as duplicates. The first in list order is kept,
     * and later ones are dropped from the in-memory list only, without deleting folders or
     * notifying listeners, before the store is saved.
     */
    public void removeDuplicates()
    {
        RavHashMap hashSet = new RavHashMap();
        RavArrayList duplicateList = new RavArrayList();

        Logger.debug( "PassStore", "checkForDuplicates " );

        for ( int i = 0; i < getPassCount(); i++ )
        {
            Pass pass = (Pass) getPass( i );
            if ( hashSet.get( new Integer( pass.computeHash() ) ) == null )
            {
                hashSet.put( new Integer( pass.computeHash() ), pass );
            }
            else
            {
                duplicateList.add( pass );
            }
        }

        for ( int i = 0; i < duplicateList.size(); i++ )
        {
            removeCachedDuplicate( (Pass) duplicateList.get( i ) );
        }

        synchronized ( this )
        {
            saveToDisk();
        }
    }

    /**
     * Compares the exact pkpass file name of each pass, so case matters.
     */
    public boolean hasPass( String name )
    {
        synchronized ( this )
        {
            RavArrayListSerializable passList = getPasses();
            for ( int loop = 0; loop < passList.size(); loop++ )
            {
                String currentName = ( (Pass) passList.get( loop ) ).getPkpassFileName();
                if ( currentName.equals( name ) )
                {
                    return true;
                }
            }
            return false;
        }
    }

    public int getPassCount()
    {
        synchronized ( this )
        {
            return getPasses().getCount();
        }
    }

    /**
     * Removes the pass and every other entry with the same identity, deletes their folders and
     * notifies listeners with code 1.
     */
    public boolean removePass( Pass pass )
    {
        return removePassFromStore( pass, true );
    }

    public final boolean removePassFromStore( Pass pass, boolean notifyListeners )
    {
        return removeMatchingPasses( pass, true, notifyListeners );
    }

    /**
     * An entry matches when it has the pass identity; with includeDuplicates false, an entry at
     * the same folder path is kept, so only copies stored elsewhere are removed. Each match has
     * its parent directory deleted before the entry is dropped, and a deletion error is printed
     * without stopping the removal. The store is sorted and saved once at the end, and only if
     * something was removed.
     */
    public final boolean removeMatchingPasses( Pass pass, boolean includeDuplicates, boolean notifyListeners )
    {
        boolean result = false;
        synchronized ( this )
        {
            // cant loop forwards, as the size will be changing
            for ( int loop = getPassCount() - 1; loop >= 0; loop-- )
            {
                Pass currentPass = getPass( loop );
                boolean samePath = ( currentPass.getPassFolderPath().compareTo( pass.getPassFolderPath() ) == 0 );
                if ( currentPass.isSamePassIdentity( pass ) && ( !samePath || includeDuplicates ) )
                {
                    String currentPassDir = currentPass.getPassFolderPath();
                    // Keeps the text up to and including the last '/'; for example, "a/b/c" gives
                    // "a/b/", so a folder path ending in '/' is deleted as a whole.
                    String parentDirectory = currentPassDir.substring( 0, currentPassDir.lastIndexOf( '/' ) + 1 );
                    LocalFile passFolder = new LocalFile( parentDirectory );
                    try
                    {
                        BaseFile.delete( passFolder );
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                    passFolder.release();
                    getPasses().remove( loop );

                    if ( notifyListeners )
                    {
                        if ( includeDuplicates )
                        {
                            updatePass( currentPass, 1 );
                        }
                        else
                        {
                            updatePass( currentPass, 5 );
                        }
                    }
                    result = true;
                }
            }

            if ( result )
            {
                sortPasses();
                saveToDisk();
            }
        }
        return result;
    }

    /**
     * Compares the argument case-insensitively with each pass type identifier and returns the
     * first match.
     */
    public Pass findPassByName( String passId )
    {
        int passCount = getPassCount();
        for ( int loop = 0; loop < passCount; loop++ )
        {
            Pass current = getPass( loop );
            if ( current.getPassTypeIdentifier().compareToIgnoreCase( passId ) == 0 )
            {
                return current;
            }
        }
        return null;
    }

    /**
     * Returns null for an index at or past the end instead of throwing.
     */
    public Pass getPass( int loop )
    {
        synchronized ( this )
        {
            if ( loop < getPasses().getCount() )
            {
                return (Pass) getPasses().get( loop );
            }
            else
            {
                return null;
            }
        }
    }

    public Pass findPassByPath( String path )
    {
        synchronized ( this )
        {
            Pass current;
            for ( int loop = 0; loop < getPassCount(); loop++ )
            {
                current = (Pass) getPasses().get( loop );
                if ( current.getPassFolderPath().compareTo( path ) == 0 )
                {
                    return current;
                }
            }
        }
        // No match found
        return null;
    }

    public Pass findPassByFolderName( String path )
    {
        synchronized ( this )
        {
            Pass current;
            for ( int loop = 0; loop < getPassCount(); loop++ )
            {
                current = (Pass) getPasses().get( loop );
                if ( current.getGuid().compareTo( path ) == 0 )
                {
                    return current;
                }
            }
        }
        // No match found
        return null;
    }

    /**
     * The id is the computeHash() value, the same value removeDuplicates uses.
     */
    public Pass getPassById( int passId )
    {
        for ( int loop = 0; loop < getPassCount(); loop++ )
        {
            Pass current = getPass( loop );
            if ( current.computeHash() == passId )
            {
                return current;
            }
        }

        return null;
    }

    public Pass findPassByIdentifiers( String serialNumber, String passTypeIdentifier )
    {
        for ( int loop = 0; loop < getPassCount(); loop++ )
        {
            Pass current = getPass( loop );
            if ( current.matchesSerialAndType( serialNumber, passTypeIdentifier ) )
            {
                return current;
            }
        }

        return null;
    }

    /**
     * Combines the base path with this section's folder name as a directory URL; each pass folder
     * is this path plus its GUID.
     */
    public String getStorePath()
    {
        PassSection section = PassHelper.getSection( storeType );
        return FileUrls.toDirectoryUrl( getBasePath() + section.getFolderName() );
    }

    public int getStoreType()
    {
        return storeType;
    }

    /**
     * Listeners hear LoadState 3 (Loading) before load() starts.
     */
    public void reloadStore()
    {
        notifyStateChanged( 3 );
        load();
    }

    /**
     * Reloads and then verifies again under the new setting.
     */
    public void setAutoRecover( boolean autoRecover )
    {
        this.autoRecover = autoRecover;
        load();
        verifyStore2();
    }

    public void notifyStateChanged( int loadState )
    {
        if ( listeners != null )
        {
            for ( int listenerLoop = 0; listenerLoop < listeners.getCount(); listenerLoop++ )
            {
                PassStoreInterface listener = (PassStoreInterface) listeners.get( listenerLoop );
                try
                {
                    listener.onStoreStateChanged( getStoreType(), loadState );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches by object reference, not by identity or content, and only drops list entries: no
     * files are deleted, nothing is saved and listeners are not told.
     */
    public final void removeCachedDuplicate( Pass passToRemove )
    {
        synchronized ( this )
        {
            for ( int loop = getPassCount() - 1; loop >= 0; loop-- )
            {
                Pass current = getPass( loop );
                if ( current == passToRemove )
                {
                    Logger.info( "PassStore", "RemoveCachedDupe removing " + current.getFirstTitle() + " " + current.computeHash() );
                    getPasses().remove( loop );
                }
            }
        }
    }

    /**
     * Removes only same-identity entries stored at a different folder path, deleting those folders
     * and notifying listeners with code 5.
     */
    public boolean removeCachedPass( Pass passToRemove )
    {
        return removeMatchingPasses( passToRemove, false, true );
    }

    /**
     * Reads the current list order and grouping option from Settings on each call.
     */
    public synchronized void sortPasses()
    {
        applySortAndGrouping( getPasses(), Settings.getInstance().getListOrder() );
    }

    /**
     * Drops hash duplicates, reports LoadState 1 (Recovering), then compares the pass count with
     * the number of entries in the store folder. On a mismatch, entries whose folders are gone are
     * removed and folders with no pass are queued for import. When nothing gets queued, or the
     * counts already agree, the controller is told the queue is empty instead.
     */
    public void recoverCorruptedStore()
    {
        Logger.info( "PassStore", "startCorruptionRecovery for store type " + getStoreType() );

        PassbookController passbookController = PassbookController.getInstance();
        removeDuplicates();
        notifyStateChanged( 1 );

        // Get the list of available directories...
        String storeDirectory = PassbookController.getStoreDirectory( getStoreType() );
        LocalFile passStore = new LocalFile( storeDirectory );
        LocalFile[] passDirectories = passStore.listFiles();
        // Counts every listed entry, plain files included, against the pass count.
        if ( getPassCount() != passDirectories.length )
        {
            // remove any entries which dont have directories
            RavArrayListSerializable recoveredPassFilePaths = new RavArrayListSerializable();
            // Runs backwards because removePass shrinks the list and also deletes the parent
            // directory.
            for ( int loop = getPassCount() - 1; loop >= 0; loop-- )
            {
                Pass current = getPass( loop );
                LocalFile currentPassDir = new LocalFile( current.getPassFolderPath() );

                if ( !currentPassDir.exists() )
                {
                    Logger.info( "RavThread", "Removing orphaned Pass " + current.getPassFolderPath() );
                    removePass( current );
                }

                currentPassDir.release();
            }
            // ... then add pkpass files for any directories which aren't already in the array
            for ( int loop = 0; loop < passDirectories.length; loop++ )
            {
                if ( passDirectories[ loop ].isDirectory() )
                {
                    String currentDirectoryPath = passDirectories[ loop ].getAbsolutePath2();
                    passDirectories[ loop ].release();
                    String recoveryPassPath = PassbookController.getPkpassPath( currentDirectoryPath );
                    int adjustedStart = 0;
                    int adjustedEnd = recoveryPassPath.length();
                    if ( recoveryPassPath.startsWith( "file://" ) )
                    {
                        adjustedStart = 7;
                    }
                    if ( recoveryPassPath.endsWith( "pkpass.pass" ) )
                    {
                        adjustedEnd -= 11;
                    }
                    if ( findPassByPath( recoveryPassPath.substring( adjustedStart, adjustedEnd ) ) == null )
                    {
                        Logger.info( "RavThread", "No pass for: " + recoveryPassPath );
                        LocalFile pkPassFile = new LocalFile( recoveryPassPath );
                        String passPath = pkPassFile.getAbsolutePath2();
                        pkPassFile.release();

                        boolean alreadyImporting = false;
                        // Only store type 1 checks the regular import queue, so a folder already
                        // waiting there is not queued a second time.
                        if ( ( getStoreType() == 1 ) && passbookController.getPassManager().isQueued( passPath ) )
                        {
                            Logger.info( "RavThread", ".. but it's in the regular import queue so will be imported by that." );
                            alreadyImporting = true;
                        }
                        if ( !alreadyImporting )
                        {
                            recoveredPassFilePaths.add( recoveryPassPath );
                        }
                    }
                }
                else
                {
                    // Plain files in the store folder are logged and skipped.
                    Logger.info( "PassStore", "Avoided trying to import from a file: " + passDirectories[ loop ].getAbsolutePath2() );
                }
            }

            if ( recoveredPassFilePaths.getCount() > 0 )
            {
                // Queues all collected paths in a single call.
                passbookController.getPassManager().enqueueFiles( recoveredPassFilePaths, 1 );
            }
            else
            {
                passbookController.onQueueEmpty( 1 );
            }
        }
        else
        {
            passbookController.onQueueEmpty( 1 );
        }
        passStore.release();
    }

    /**
     * Keeps the existing Pass object but moves its files onto newIsh's folder path. The locations
     * file is renamed first, from newIsh's folder into the existing folder, because newIsh's
     * folder is then deleted and the existing folder moved onto its path, so this ordering lets
     * the file survive. Only when the move succeeds are tags copied, the first tag applied through
     * TagsManager and the store entry replaced with listeners notified.
     */
    public void replacePass( Pass newIsh, Pass existing )
    {
        synchronized ( this )
        {
            LocalFile original = new LocalFile( existing.getPassFolderPath() );
            LocalFile newFilePath = new LocalFile( newIsh.getPassFolderPath() );
            if ( newIsh.hasPassFile() )
            {
                EncryptionEngine.renameFile( newIsh.getPassFolderPath() + newIsh.getLocationsJsonPath(), existing.getPassFolderPath() + existing.getLocationsJsonPath() );
                existing.saveLocations();
            }

            boolean replaceSuccessful = false;

            if ( BaseFile.exists( newIsh.getPassFolderPath() ) )
            {
                try
                {
                    BaseFile.deleteRecursively( newFilePath );
                    if ( original.moveTo( newFilePath ) )
                    {
                        existing.setFolderPath( newIsh.getPassFolderPath() );
                        replaceSuccessful = true;
                    }
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            if ( replaceSuccessful )
            {
                existing.setTagsList( newIsh.getTagsList() );
                if ( ( newIsh.getTagsList() != null ) && ( newIsh.getTagsList().getCount() > 0 ) )
                {
                    // Stores the first tag as an Integer and passes it on as its decimal text.
                    TagsManager.INSTANCE.addTagToPass( "" + (Integer) newIsh.getTagsList().get( 0 ), existing );
                }
                updatePassInStore( existing );
            }
            original.release();
            newFilePath.release();
        }
    }

    public void updatePassInStore( Pass pass )
    {
        replacePassInStore( pass, true );
    }

    /**
     * Searches from the end for an entry with the same identity and replaces it when it is the
     * same object or its content differs; an equal but distinct copy is left alone and false is
     * returned. The old entry's ad-disabled flags carry over, and the new entry is appended, so
     * its position depends on the next sort. Without notifyListeners there is no sort, save or
     * callback.
     */
    public final boolean replacePassInStore( Pass newIsh, boolean notifyListeners )
    {
        boolean result = false;
        synchronized ( this )
        {
            // cant loop forwards, as the size will be changing
            es: for ( int loop = getPassCount() - 1; loop >= 0; loop-- )
            {
                Pass current = getPass( loop );
                if ( newIsh.isSamePassIdentity( current ) )
                {
                    if ( ( newIsh == current ) || !newIsh.isSameContent( current ) )
                    {
                        newIsh.setAdDisabled( current.isAdDisabled() );
                        newIsh.setListAdDisabled( current.isListAdDisabled() );
                        getPasses().remove( loop );
                        getPasses().add( newIsh );
                        result = true;
                        break es;
                    }
                }
            }

            if ( result && notifyListeners )
            {
                sortPasses();
                saveToDisk();
                updatePass( newIsh, 2 );
            }
        }

        return result;
    }

    /**
     * With recoveryNeeded set, the folder check is skipped and corruption is reported at once if
     * autoRecover allows. Otherwise the number of subdirectories must equal the pass count: a
     * mismatch is reported as corruption when autoRecover is set, and a match as verified. A null
     * store directory counts as zero folders.
     */
    public void verifyStore2()
    {
        synchronized ( this )
        {
            if ( recoveryNeeded )
            {
                if ( autoRecover )
                {
                    PassbookController.getInstance().onStoreCorruptionDetected( storeType );
                }
            }
            else
            {

                int numOfFiles = 0;
                LocalFile[] files = new LocalFile[ 0 ];
                String storeDirectory = PassbookController.getStoreDirectory( storeType );

                if ( storeDirectory != null )
                {
                    LocalFile passStore = new LocalFile( storeDirectory );
                    files = passStore.listFiles();
                    for ( LocalFile file : files )
                    {
                        if ( file.isDirectory() )
                            numOfFiles++;
                    }
                    passStore.release();
                }
                RavArrayListSerializable passes = getPasses();
                if ( numOfFiles != passes.size() )
                {
                    if ( autoRecover )
                    {
                        PassbookController.getInstance().onStoreCorruptionDetected( storeType );
                    }
                    Logger.info( "PassStore", "verifyStore(" + storeType + ") - folder list " + files.length + " passes, store array " + passes.size() );
                }
                else
                {
                    Logger.info( "PassStore", "verifyStore(" + storeType + ") - Looks ok with " + files.length + " passes" );
                    PassbookController.getInstance().onStoreVerified( storeType );
                }

                for ( LocalFile file : files )
                {
                    file.release();
                }
            }
        }
    }

    /**
     * Delivers the change code with this store's type to each listener in registration order.
     */
    @Override
    public void updatePass( Pass pass, int changeType )
    {
        if ( listeners != null )
        {
            for ( int listenerLoop = 0; listenerLoop < listeners.getCount(); listenerLoop++ )
            {
                PassStoreInterface listener = (PassStoreInterface) listeners.get( listenerLoop );
                try
                {
                    listener.onPassChanged( storeType, pass, changeType );
                }

                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only records the flag, which verifyStore2 then reads.
     */
    @Override
    public void notifyLoaded( boolean recoveryNeeded )
    {
        this.recoveryNeeded = recoveryNeeded;
    }

    public void addListener( PassStore.PassStoreInterface listener )
    {
        if ( !listeners.contains( listener ) )
        {
            listeners.add( listener );
        }
    }

    /**
     * Always sorts, saves and notifies listeners with code 0.
     */
    public void addPass( Pass pass )
    {
        addPassInternal( pass, true );
    }

    /**
     * Adds the pass to the store, sorts and saves the store, then notifies listeners.
     */
    public final void addPassInternal( Pass pass, boolean notifyListeners )
    {
        // The pass is appended and then sorted, so its final position follows the list order
        // setting; a listener failure cannot undo the add or the save.
        synchronized ( this )
        {
            getPasses().add( pass );
            sortPasses();
            saveToDisk();
            try
            {
                updatePass( pass, 0 );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    public synchronized void replaceAllPasses( RavArrayList passes )
    {
        // passes that could not be replaced are dropped from the list; listeners are notified
        // once for each replaced pass after sorting and saving
        for ( int loop = passes.size() - 1; loop >= 0; loop-- )
        {
            // Runs backwards so that dropping a rejected pass does not shift those still to be
            // checked; the survivors keep their original order for the callbacks.
            Pass current = (Pass) passes.get( loop );
            if ( !replacePassInStore( current, false ) )
            {
                passes.remove( loop );
            }
        }
        sortPasses();
        saveToDisk();

        for ( int loop = 0; loop < passes.size(); loop++ )
        {
            updatePass( (Pass) passes.get( loop ), 2 );
        }
    }

}
