/*
 * Writes a model's telephone books into the device contacts, skipping entries the device already
 * holds. sync rebuilds each book with the remark the device keeps under its name and compares the
 * type 1 and type 2 entries with the incoming ones. It then passes the type still to write to
 * syncType. When DeviceUtils.isQikuDevice() is true, syncType first waits through
 * runAfterThreadWait before calling writeBooks; otherwise it calls writeBooks at once. writeBooks
 * deletes and re-adds contacts on the background executor and returns the failed books to the
 * consumer on the main thread.
 */
package com.elmetra.qws.contacts;

import android.app.Activity;
import android.content.ContentResolver;

import com.elmetra.scoreboard.BoltApplication;
import com.elmetra.scoreboard.Consumer;
import com.elmetra.qws.model.CallModle;
import com.elmetra.qws.utils.ContactsUtils;
import com.elmetra.qws.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class bikePagerAdapter {
    /**
     * Returns false when book1 is null, so an entry missing on the device side never counts as up
     * to date; otherwise the answer comes from TelephoneBook.equals.
     */
    private boolean isSameBook(CallModle.TelephoneBook book1, CallModle.TelephoneBook book2) {
        if (book1 == null) return false;
        return book1.equals(book2);
    }
    public void sync(final Activity activity, final  CallModle model, final Consumer<List<CallModle.TelephoneBook>> consumer){
        // meta is a scratch copy, and model.list must hold at least model.size() entries. Each
        // copy has its md5 replaced by the remark the device stores for that name, so the checks
        // below compare device state with the incoming book.
        final CallModle meta = new CallModle();
        meta.list = new CallModle.TelephoneBook[model.size()];
        ContentResolver contentResolver = activity.getContentResolver();
        for(int i = 0; i < model.size(); i++){
            meta.list[i] = new CallModle.TelephoneBook(model.list[i]);
            meta.list[i].md5 = ContactsUtils.getRemarkByName(contentResolver,meta.list[i].name);
        }
        // Outcomes for type: if both entries match, the consumer gets an empty list and nothing is
        // written; if only type 1 matches, type is 2; if only type 2 matches, type is 1; if
        // neither matches, 0 is passed on unchanged.
        int type = 0;
        boolean sameSim1 = isSameBook(meta.getTelephoneBookNyType(1),model.getTelephoneBookNyType(1));
        boolean sameSim2 = isSameBook(meta.getTelephoneBookNyType(2),model.getTelephoneBookNyType(2));
        // Only the entry that is not up to date gets written again
        if(sameSim1 || sameSim2){
            if(sameSim1) type = 2;
            if(sameSim2){
                if(sameSim1){
                    // This early exit calls the consumer on the caller's thread, while writeBooks
                    // delivers its result on the main thread.
                    consumer.accept(new ArrayList<>());
                    return;
                }else{
                    type = 1;
                }
            }
        }
        syncType(activity, model,  type,  consumer);
    }
    private void syncType(final Activity activity, final  CallModle model, final int type, final Consumer<List<CallModle.TelephoneBook>> consumer) {
        if(DeviceUtils.isQikuDevice()) {
            runAfterThreadWait(activity.getContentResolver(), new Runnable() {
                @Override
                public void run() {
                    writeBooks(activity,model,type,consumer);
                }
            });
        }else{
            writeBooks(activity,model,type,consumer);
        }
    }

    private void writeBooks(final Activity activity, final  CallModle model, final int type, final Consumer<List<CallModle.TelephoneBook>> consumer) {
        // model.list is read inside the task, so changes made to it after this call alter what
        // gets written.
        BoltApplication.getInstance().getExecutors().backgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                ContentResolver contentResolver = activity.getContentResolver();
                final List<CallModle.TelephoneBook> failed = new ArrayList<CallModle.TelephoneBook>();;
                List<CallModle.TelephoneBook> success = new ArrayList<CallModle.TelephoneBook>();
                for(CallModle.TelephoneBook book : model.list){
                    // A book is written when its type equals the requested one, or when
                    // TelephoneBook.isTypeAll accepts the requested type.
                    boolean transact = (type == book.type)|| CallModle.TelephoneBook.isTypeAll(type);
                    if(transact){
                        // Deleting by name before adding keeps one contact per name. If addContact
                        // then fails, the old contact is already gone and the book lands in
                        // failed.
                        ContactsUtils.deleteContactsByName(contentResolver, book.name);
                        if(ContactsUtils.addContact(contentResolver,book.name,book.md5,book.phones)) {
                            success.add(book);
                        }else {
                            failed.add(book);
                        }
                    }
                }
                // The consumer gets only the failures, so an empty list means every selected book
                // was added, or that none was selected.
                BoltApplication.getInstance().getExecutors().mainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        if(consumer != null)
                            consumer.accept(failed);
                    }
                });
            }
        });
    }
    public static void  runAfterThreadWait(final ContentResolver resolver,final  Runnable runnable){
        // Touch the contacts provider on its own thread; run the task once it ends or after at most 30 s
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContactsUtils.findContactIds(resolver, "1111111111111############");
                ContactsUtils.deleteContactsByName(resolver, "1111111111111############");
            }
        });
        // The probe runs on a plain Thread rather than on the executor, so the executor task below
        // can poll it with isAlive().
        thread.start();
        BoltApplication.getInstance().getExecutors().backgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                // Example: if the probe ends after 1.2 s, the checks near 0, 0.5 and 1.0 s still
                // see it alive and the check at 1.5 s does not. With the extra 500 ms below, the
                // task then runs near 2.0 s. An interrupted sleep is only printed and polling goes
                // on.
                long now = System.currentTimeMillis();
                while (thread.isAlive()){
                    if((System.currentTimeMillis() - now) < 30000){
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else{
                        break;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Runs on the background executor, and writeBooks then posts its work to that
                // executor again.
                runnable.run();
            }
        });
    }

}
