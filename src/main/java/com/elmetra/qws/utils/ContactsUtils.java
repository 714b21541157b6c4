package com.elmetra.qws.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.submarine.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsUtils
{
    private static final String TAG = "h";

    /**
     * 通过电话号码获得姓名
     * 
     * @param resolver
     * @param phone
     * @return
     */
    public static String getContactNameByPhone(ContentResolver resolver, String phone)
    {
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};

        // The number text must match exactly as stored, so the same number written with different
        // spacing or a country prefix finds no row. Only the first row's name is read; with no
        // match or a null cursor the method returns null.
        String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
        String name = null;
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, new String[]{phone}, null);
        if(cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                cursor.moveToPosition(0);
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
            cursor.close();
        }
        return name;
    }

    /**
     * 增加联系人
     *
     * @param resolver
     * @param name
     * @param remark
     * @param phones
     * @return
     */
    public static boolean addContact(ContentResolver resolver, String name, String remark, String... phones)
    {
        try
        {
            // An empty or null name returns false before anything is inserted.
            if(!TextUtils.isEmpty(name))
            {
                ContentValues values = new ContentValues();
                // An empty ContentValues creates a bare raw contact; its id, parsed from the
                // returned URI, links every data row inserted below.
                Uri rawContactUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
                long rawContactId = ContentUris.parseId(rawContactUri);
                // Rows are added one at a time with nothing undone on failure, so an early false
                // return leaves the raw contact and any rows already inserted in place.
                if(rawContactId <= 0)
                {
                    return false;
                }
                else
                {
                    //添加姓名数据
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
                    long dataId = ContentUris.parseId(resolver.insert(ContactsContract.Data.CONTENT_URI, values));
                    if(dataId <= 0)
                    {
                        return false;
                    }
                }
                //添加电话数据
                for(String phone : phones)
                {
                    // Each phone becomes its own mobile-type data row; with no phones passed, the
                    // contact gets only a name and a website.
                    values.clear();
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                    values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
                    values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    long dataId = ContentUris.parseId(resolver.insert(ContactsContract.Data.CONTENT_URI, values));
                    if(dataId <= 0)
                    {
                        return false;
                    }
                }
                // The website row carries the remark as a query parameter, so remark "abc" gives
                // the url_qws_web2 string followed by "?remark=abc"; getRemarkByName reads it back
                // by the parameter name "remark".
                String url = String.format("%s?remark=%s", BoltApplication.getInstance().getString(R.string.url_qws_web2), remark);
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_OTHER);
                values.put(ContactsContract.CommonDataKinds.Website.URL, url);
                long dataId = ContentUris.parseId(resolver.insert(ContactsContract.Data.CONTENT_URI, values));
                if(dataId <= 0)
                {
                    return false;
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // Any exception from the resolver, such as a null URI reaching parseId, is turned into
            // false.
            return false;
        }
    }

    /**
     * 删除通过名字查找的联系人
     * 
     * @param resolver
     * @param name
     */
    public static void deleteContactsByName(ContentResolver resolver, String name)
    {
        // Ids come from an exact display-name match; an empty list deletes nothing.
        List<String> contactIdList = findContactIds(resolver, name);
        try
        {
            for(String id : contactIdList)
            {
                // Both the raw contacts and the data rows carrying this contact id are deleted; an
                // exception stops the loop, leaving later ids untouched, and is only printed.
                resolver.delete(ContactsContract.RawContacts.CONTENT_URI, "contact_id=" + id, null);
                resolver.delete(ContactsContract.Data.CONTENT_URI, "contact_id=" + id, null);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 通过名字查找联系人ID
     * 
     * @param resolver
     * @param name
     * @return
     */
    public static List<String> findContactIds(ContentResolver resolver, String name)
    {
        // The list is returned even when the query fails, so callers get an empty list rather than
        // null.
        List<String> contactIdList = new ArrayList<String>();
        Cursor phonesCursor = null;
        try
        {
            phonesCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts._ID}, ContactsContract.Data.DISPLAY_NAME + "=?", new String[]{name}, null);
            if(phonesCursor != null)
            {
                while(phonesCursor.moveToNext())
                {
                    String contactId = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    contactIdList.add(contactId);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The cursor is closed here on both the normal and the exception path.
            if(phonesCursor != null)
            {
                phonesCursor.close();
            }
        }
        return contactIdList;
    }

    /**
     * 通过名字查找联系人网址中的备注
     *
     * @param resolver
     * @param name
     * @return
     */
    public static String getRemarkByName(ContentResolver resolver, String name)
    {
        String remark = null;
        Cursor cursor = null;
        try
        {
            // Phone.NUMBER and Website.URL name the same generic data column, so this one query
            // over all of a name's data rows sees the URL written by addContact as well as phone
            // numbers.
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, "display_name=?", new String[]{name}, null, null);
            if(cursor != null)
            {
                while(cursor.moveToNext())
                {
                    String value = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if(value != null && value.toLowerCase().startsWith("http://"))
                    {
                        Uri url = Uri.parse(value);
                        remark = url.getQueryParameter("remark");
                        return remark;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return remark;
    }

    /**
     * 通过名字查找联系人ID
     * 
     * @param resolver
     * @param name
     */
    public static List<String> getContactIdsByName(ContentResolver resolver, String name)
    {
        List<String> contactIdList = new ArrayList<String>();
        // Same query as findContactIds but with no try block, so a failing query or read throws to
        // the caller instead of yielding an empty list.
        Cursor phonesCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts._ID}, ContactsContract.Data.DISPLAY_NAME + "=?", new String[]{name}, null);
        if(phonesCursor != null)
        {
            while(phonesCursor.moveToNext())
            {
                String contactId = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.Contacts._ID));
                contactIdList.add(contactId);
            }
            phonesCursor.close();
        }
        return contactIdList;
    }
}
