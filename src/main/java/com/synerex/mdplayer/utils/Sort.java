/*
 * Sorts video and folder lists in place, newest first, by either history index or file
 * modification time. sortVideo and sortFolder use the same logic with different element types.
 * Each picks a comparator from the sortType constant and returns the same list it was given. A
 * null list or an unknown sortType leaves the list unchanged.
 */
package com.synerex.mdplayer.utils;

import com.synerex.mdplayer.core.FolderItem;
import com.synerex.mdplayer.core.VideoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Helper class for sorting video and folder
 */
public class Sort {

    private static Sort instant = null;
    /**
     * These values are only compared against sortType; other values select no comparator.
     */
    public static final int BY_HISTORY = 0;
    public static final int BY_LAST_MODIFIED = 1;

    public static Sort getInstant(){
        if(instant == null){
            instant = new Sort();
        }
        return instant;
    }

    /**
     * Collections.sort reorders the caller's list itself, so the returned reference is the
     * argument, and callers holding it see the new order.
     */
    public ArrayList<VideoItem> sortVideo(ArrayList<VideoItem> listVideo, int sortType){
        if(listVideo != null){
            if(sortType == Sort.BY_HISTORY){
                Collections.sort(listVideo, new Comparator<VideoItem>() {
                    @Override
                    public int compare(VideoItem lhs, VideoItem rhs) {
                        // A positive difference returns -1, so higher history indexes come first:
                        // for indexes 3 and 7, rs = -4, the result is 1, and 7 sorts ahead of 3.
                        long rs = lhs.getHistoryIndex() - rhs.getHistoryIndex();
                        if(rs > 0){
                            return -1;
                        }
                        else if(rs == 0){
                            return 0;
                        }
                        else{
                            return 1;
                        }
                    }
                });
            }
            else if(sortType == Sort.BY_LAST_MODIFIED){
                Collections.sort(listVideo, new Comparator<VideoItem>() {
                    @Override
                    public int compare(VideoItem lhs, VideoItem rhs) {
                        // Compares File.lastModified millisecond timestamps, so the most recently
                        // changed video sorts first and equal times keep their order because the
                        // sort is stable.
                        long rs = lhs.getPath().lastModified() - rhs.getPath().lastModified();
                        if(rs > 0){
                            return -1;
                        }
                        else if(rs == 0){
                            return 0;
                        }
                        else{
                            return 1;
                        }
                    }
                });
            }
        }

        // A null input comes back as null, not as an empty list.
        return listVideo;
    }

    /**
     * Same in-place, newest-first sorting as sortVideo, applied to folders through their own
     * history index and path.
     */
    public ArrayList<FolderItem> sortFolder(ArrayList<FolderItem> listFolder, int sortType){
        if(listFolder != null){
            if(sortType == Sort.BY_HISTORY){
                Collections.sort(listFolder, new Comparator<FolderItem>() {
                    @Override
                    public int compare(FolderItem lhs, FolderItem rhs) {
                        long rs = lhs.getHistoryIndex() - rhs.getHistoryIndex();
                        if(rs > 0){
                            return -1;
                        }
                        else if(rs == 0){
                            return 0;
                        }
                        else{
                            return 1;
                        }
                    }
                });
            }
            else if(sortType == Sort.BY_LAST_MODIFIED){
                Collections.sort(listFolder, new Comparator<FolderItem>() {
                    @Override
                    public int compare(FolderItem lhs, FolderItem rhs) {
                        // A folder's timestamp comes from its directory File, which changes when
                        // its direct entries change, not when the contents of a file inside it are
                        // edited.
                        long rs = lhs.getPath().lastModified() - rhs.getPath().lastModified();
                        if(rs > 0){
                            return -1;
                        }
                        else if(rs == 0){
                            return 0;
                        }
                        else{
                            return 1;
                        }
                    }
                });
            }
        }

        // Returns the argument itself, which is null when the input was null.
        return listFolder;
    }
}
