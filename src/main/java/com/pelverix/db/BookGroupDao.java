/*
 * Reads and writes BookGroup rows through an ORMLite Dao that is fetched from the injected
 * DBHelper on first use and then cached. Queries go straight to the table. Creating or updating a
 * group, and deleting groups, both end by writing every group as JSON to
 * PathUtil.getBookGroupPath(). Group names act as a key on creation: if the name is already
 * stored, the stored group is returned instead of a second one being saved.
 */
package com.pelverix.db;

import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.pelverix.model.BookGroup;
import com.pelverix.util.PathUtil;
import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class BookGroupDao {

    @Inject
    DBHelper dbHelper;

    Dao<BookGroup, Integer> dao=null;


    public List<BookGroup> getBookGroupList() throws Exception {
        return getDao().queryForAll();
    }

    /**
     * Keys each group by its groupId as decimal text, so groupId 7 becomes "7". The result is an
     * empty map when the table has no rows.
     */
    public Map<String, BookGroup> getBookGroupMap() throws Exception {
        Map<String, BookGroup> res = new HashMap<String, BookGroup>();
        List<BookGroup> list = getDao().queryForAll();
        if (list != null && list.size() > 0) {
            for (BookGroup bg : list) {
                res.put(String.valueOf(bg.getGroupId()), bg);
            }
        }
        return res;
    }

    public BookGroup getBookGroup(int groupId) throws Exception{
        return getDao().queryForId(groupId);
    }

    /**
     * Builds a lookup set of group ids. The keys are lowercased groupId strings from a raw query,
     * and every value is null, so callers can only test membership. The key "0" is always present,
     * with value "0", even when the table is empty or the query fails.
     */
    public Map<String, String> getAllBookGroupIdMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("0", "0");
        try {
            List<String[]> list = getDao().queryRaw("select groupId from _book_group")
                    .getResults();
            if (list != null && list.size() > 0) {
                for (String[] values : list) {
                    map.put(StringUtil.toLowerCase(values[0]), null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Matches groupName exactly. A failed query is printed and yields null instead of an
     * exception.
     */
    public List<BookGroup> getBookGroupList(String name) throws Exception {
        List<BookGroup> list=null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("groupName", name);
            list = getDao().queryForFieldValues(params);
        }catch (Exception e){
            e.printStackTrace();
        }
        return  list;
    }

    /**
     * If a stored group already has bg's name, the first such group is returned unchanged and bg
     * is not saved. Only otherwise is bg created or updated and the JSON file rewritten. A failed
     * name lookup counts as no match, so the save still goes ahead. Null input returns null and
     * writes nothing.
     */
    public BookGroup createOrUpdateBookGroup(BookGroup bg) throws Exception {
        if (bg != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("groupName", bg.getGroupName());
            List<BookGroup> sameNameGroups = null;
            try {
                sameNameGroups = getDao().queryForFieldValues(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sameNameGroups != null && sameNameGroups.size() > 0) {
                return sameNameGroups.get(0);
            }
            getDao().createOrUpdate(bg);
            saveListToSDCard();
        }
        return bg;
    }

    public void deleteGroupList(List<Integer> ids) throws  Exception{
        getDao().deleteIds(ids);
        saveListToSDCard();
    }

    /**
     * Errors are printed, not thrown, so a failed file write leaves the database change that came
     * before it in place.
     */
    private void saveListToSDCard() {
        try {
            List<BookGroup> list = getBookGroupList();
            // With no list nothing is written, so the file keeps its previous contents.
            if (list == null) {
                return;
            }
            String json = JsonUtil.getGson().toJson(list);
            FileUtil2.saveFileForText(PathUtil.getBookGroupPath(), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Dao<BookGroup,Integer> getDao() throws Exception {
        if(dao==null){
            dao=dbHelper.getDao(BookGroup.class);
        }
        return dao;
    }



    public BookGroup getBookGroupByTagId(String tagId){
        BookGroup bookGroup=null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("tagId", tagId);
            List<BookGroup> matchingGroups = getDao().queryForFieldValues(params);
            if (matchingGroups != null && matchingGroups.size() > 0) {
                bookGroup=matchingGroups.get(0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return bookGroup;
    }

    /**
     * Returns false when no group has the tag, when the name is empty, or when the name equals the
     * current one ignoring case. It also returns false when another stored group already has the
     * name: createOrUpdateBookGroup then returns that other object, so the identity check fails
     * and nothing is saved. True means this group itself was written.
     */
    public boolean updateBookGroupByTagId(String tagId,String name){
        BookGroup bookGroup=this.getBookGroupByTagId(tagId);
        boolean ret=false;
        if(bookGroup!=null&&!StringUtil.isEmpty(name)){
            if(name.equalsIgnoreCase(bookGroup.getGroupName())) return false;
            bookGroup.setGroupName(name);
            try{
                ret=createOrUpdateBookGroup(bookGroup)==bookGroup;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return  ret;
    }
}
