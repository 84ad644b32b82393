/*
 * Catalogue of the call items. Each item group keeps its files under the app's item storage in a
 * directory named by the group ("EMOTICON", "FILTER", "FACE_STICKER", "GIFT"): emoticons as
 * CONTENT/<itemId>.webp with thumbnails THUMBNAIL/<itemId>_t.png. Filters and face stickers are
 * built in; their list items are named by their type constant.
 */
package com.zendaza.argo.Others;

import android.content.Context;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.FilterItemElement;

import java.io.File;
import java.util.ArrayList;

public class ItemContentManager {

    private static final ItemContentManager instance = new ItemContentManager();

    public static String EMOTICON_DIR;
    public static String FILTER_DIR;
    public static String FACE_STICKER_DIR;
    public static String GIFT_DIR;

    public static final FilterType DefaultFilterType = FilterType.NONE;
    public static final FaceStickerType DefaultFaceStickerType = FaceStickerType.NONE;

    public enum FilterType {
        NONE, LOMO, LOOKUP_AMATORKA, LOOKUP_MISS_ETIKATE, SOFT_ELEGANCE, EARLYBIRD, HUDSON, HEFE, SIERRA, NASHBILLE, RISE, BRANNAN
    }

    // The stickers the GPUImage fork draws on a detected face, by name.
    public enum FaceStickerType {
        NONE, CAT, RABBIT, GLASSES
    }

    public static ItemContentManager getInstance() {
        return instance;
    }

    // Called at login, after BaseActivity has set the storage paths.
    public void init(Context context) {
        EMOTICON_DIR = getDir("EMOTICON");
        FILTER_DIR = getDir("FILTER");
        FACE_STICKER_DIR = getDir("FACE_STICKER");
        GIFT_DIR = getDir("GIFT");
    }

    private String getDir(String itemGroupCode) {
        return ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH + File.separator + itemGroupCode;
    }

    // true when the group has no thumbnail on disk yet.
    public boolean checkThumbnail(String itemGroupCode) {
        String[] files = new File(getDir(itemGroupCode), "THUMBNAIL").list();
        return files == null || files.length == 0;
    }

    public boolean findThumbnail(String type, String itemId) {
        return new File(getDir(type) + File.separator + "THUMBNAIL", itemId + "_t.png").exists();
    }

    public ArrayList<FilterItemElement> getFilterList() {
        ArrayList<FilterItemElement> list = new ArrayList<>();
        for (FilterType type : FilterType.values())
            list.add(new FilterItemElement(type.name(), type.name()));
        return list;
    }

    public ArrayList<FilterItemElement> getFaceStickerList() {
        ArrayList<FilterItemElement> list = new ArrayList<>();
        for (FaceStickerType type : FaceStickerType.values())
            list.add(new FilterItemElement(type.name(), type.name()));
        return list;
    }

    // The filter a list item's file name stands for, or null.
    public FilterType getFilterTitle(String fileName) {
        for (FilterType type : FilterType.values()) {
            if (type.name().equals(fileName))
                return type;
        }
        return null;
    }

    // The face sticker a list item's file name stands for, or null.
    public FaceStickerType getFaceStickerTitle(String fileName) {
        for (FaceStickerType type : FaceStickerType.values()) {
            if (type.name().equals(fileName))
                return type;
        }
        return null;
    }

    // The sticker name the renderer takes: the same name as the list item's.
    public String convertFaceStickerTypeToName(FaceStickerType type) {
        return type.name();
    }
}
