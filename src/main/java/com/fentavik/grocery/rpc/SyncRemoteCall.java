package com.fentavik.grocery.rpc;

import android.text.TextUtils;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyRunnable;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SecurityUtils;

import java.util.Date;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;

public class SyncRemoteCall extends AbsRemoteCall implements MightyRunnable.OnErrorMessageProvider
{
    public static final long MAX_PAGE_SIZE = 25;
    public static final String FIELD_CUSTOMIZED_LISTS_ENUM = "customized_lists_enum";

    protected static final String SERVER_URL = "https://api.listsync.example/sync/2.0/sync.php";
    
    protected String _currentMethod; // This is the method we are currently calling
    protected String _errorMessage;

    public static final String DEVICE_ADD = "add";
    public static final String DEVICE_REMOVE = "remove";
    
    private String _overrideSessionId = null;

    @Override
    protected XMLRPCClient newXMLRPCClient() {
        return new XMLRPCClient(getServerURL(), "api", "YOUR_API_PASSWORD");
    }

    @Override
    protected String getServerURL()
    {
        return SettingsWrapper.getSettingString("server_url", SERVER_URL);
    }

    @Override
    protected String getMethodName()
    {
        return _currentMethod;
    }

    @Override
    protected String getStringToSign(Map<String, Object> params)
    {
        return (String)params.get("session_id") + "a" + (String)params.get("seq_id");
    }
    
    @Override
    protected void prepareParams(Map<String, Object> params) {
        params.put("session_id", _overrideSessionId == null ? SettingsWrapper.getSessionID() : _overrideSessionId);
        params.put("seq_id", String.valueOf(SettingsWrapper.nextApiSequenceID()));
        params.put("version", DatabaseHelper.getContext().getString(Features.getAppVersionName()));
        params.put("country", SettingsWrapper.getCountry());
        params.put("locale", SettingsWrapper.getLanguage() + "," + SettingsWrapper.getLocale());
    }
    
    public void overrideSessionId(String sessionId) {
        _overrideSessionId = sessionId;
    }
    
    @Override
    public boolean run()
    {
        clearError();
        String error = null;
        MightyLog.t("sync", "Calling server: " + _currentMethod);
        boolean result = super.run();
        MightyLog.t("sync", "Calling server: " + _currentMethod);
        if(result)
        {
            result = TextUtils.equals(getValue("result"), "1");
            if(!result)
            {
                error = getValue("error_message");
            }
        }

        if(!result)
        {
            if(TextUtils.isEmpty(error))
                error = DatabaseHelper.getContext().getString(R.string.msg_error_internet_connection_problem);
            setError(error);
        }
        else
            error = DatabaseHelper.getContext().getString(R.string.title_success);

        // record the outcome of the last call
        SettingsWrapper.setLastSyncStatus(FormatHelper.formatDateTime(new Date()) + ": " + error);

        return result;
    }

    private void clearError()
    {
        _errorMessage = null;
    }

    private void setError(String error)
    {
        _errorMessage = error;
    }

    @Override
    public String getErrorMessage()
    {
        return _errorMessage;
    }

    /**
     * Create account on the server.
     * 
     * @param name Name of the account; cleared on the server if empty.
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean createAccount(String name)
    {
        _currentMethod = "create_account";
        _params.clear();
        putClearableParam(_params, "name", name);
        return run();
    }

    /**
     * Delete account from the server.
     * 
     * @param accountUID Account ID generated when Account was created.
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean deleteAccount(String accountUID)
    {
        _currentMethod = "delete_account";
        _params.clear();
        _params.put("account_uid", accountUID);
        return run();
    }

    /**
     * Updates the account on the server. Empty values are cleared on the server.
     * 
     * @param accountUID Account ID generated when Account was created.
     */
    public boolean updateAccount(String accountUID, String email, String name, String userPassword, String guestPassword)
    {
        _currentMethod = "update_account";
        _params.clear();
        _params.put("account_uid", accountUID);
        putClearableParam(_params, "email", email);
        putClearableParam(_params, "name", name); 
        putClearableParam(_params, "password", SecurityUtils.md5(userPassword));
        putClearableParam(_params, "guest_password", SecurityUtils.md5(guestPassword));
        return run();
    }

    /**
     * Login to Server with login & password.
     * 
     * @param login Login - either UserName or Email.
     * @param password User's password
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean login(String login, String password)
    {
        _currentMethod = "login";
        _params.clear();
        _params.put("login", login);
        _params.put("password", SecurityUtils.md5(password));
        return run();
    }

    private void putClearableParam(Map<String, Object> params, String key, String value)
    {
        if(TextUtils.isEmpty(value))
            params.put(key + "_clear", "1");
        else
            params.put(key, value);
    }

    private void putParamSafe(Map<String, Object> params, String key, String value)
    {
        if(!TextUtils.isEmpty(value))
            params.put(key, value);
    }
    
    /**
     * Start backup process for the specified account.
     * 
     * @param accountUID
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean createBackup(String accountUID)
    {
        _currentMethod = "create_backup";
        _params.clear();
        _params.put("account_uid", accountUID);
        return run();
    }

    /**
     * Stores backup records of a table.
     * 
     * @param accountUID Account ID generated when Account was created.
     * @param backupUID
     * @param tableName
     * @param data
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean backupRecords(String accountUID, String backupUID, String tableName, Object data)
    {
        _currentMethod = "backup_record";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("backup_uid", backupUID);
        _params.put("table_name", tableName);
        _params.put("records", data);
        return run();
    }

    /**
     * Downloads a page of backup records for the specified <code>backup_uid</code> & <code>table_name</code>.
     * 
     * @param accountUID Account ID generated when Account was created.
     * @param backupUID
     * @param tableName
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean downloadBackup(String accountUID, String backupUID, String tableName, int pageNum)
    {
        _currentMethod = "download_backup";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("backup_uid", backupUID);
        _params.put("table_name", tableName);
        _params.put("page", String.valueOf(pageNum));
        return run();
    }
    
    /**
     * Pushes the list to the server.
     * 
     * @param accountUID, Account ID generated when Account was created.
     * @param listUID Client specific UID of the list.
     * @param listName Name of the list.
     * @param cUidParent Parent of the list.
     * @param listType
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean pushList(String accountUID, String listUID, String listName, String cUidParent, String cUidXrefParents, String cUidXrefChildren, String listType, long isSystem)
    {
        _currentMethod = "push_list";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("list_uid", listUID);
        _params.put("parent_uid", cUidParent);
        _params.put("name", listName);
        _params.put("listtype", listType);
        _params.put("is_system", String.valueOf(isSystem));
        putParamSafe(_params, "parents", cUidXrefParents);
        putParamSafe(_params, "children", cUidXrefChildren);
        return run();
    }

    /**
     * Deletes the list via the server API call.
     * 
     * @param accountUID, Account ID generated when Account was created.
     * @param listUID Client specific UID of the list.
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean deleteList(String accountUID, String listUID)
    {
        _currentMethod = "delete_list";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("list_uid", listUID);
        return run();
    }

    /**
     * Push items to the server with or without a list context.
     * 
     * @param accountUID Client specific UID of the account.
     * @param listUID Optional Client specific UID of the list the items are assigned to.
     * @param cUidItems List of items that are to be pushed to the sever.
     * @param newDirtyRevision Expected revision code; sent only if positive.
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean pushItems(String accountUID, String listUID, Object cUidItems, long newDirtyRevision)
    {
        _currentMethod = "push_items";
        _params.clear();
        _params.put("account_uid", accountUID);
        if (listUID != null)
            _params.put("list_uid", listUID);
        if (newDirtyRevision > 0)
            _params.put("expected_revision_code", String.valueOf(newDirtyRevision));
        _params.put("records", cUidItems);
        return run();
    }

    /**
     * Fetches a page of modified items with or without a list context.
     * 
     * @param accountUID, Account ID generated when Account was created.
     * @param listUID The list the items are associated with. If null, the revision codes are sent instead.
     * @param pageNum The page number of data to be fetched.
     * @param prevDirtyRevision Previous revision code; sent only without a list.
     * @param newDirtyRevision New revision code; sent only without a list.
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean pullItems(String accountUID, String listUID, int pageNum, long prevDirtyRevision, long newDirtyRevision)
    {
        _currentMethod = "pull_items";
        _params.clear();
        _params.put("account_uid", accountUID);
        if (listUID != null)
            _params.put("list_uid", listUID);
        else
        {
            _params.put("prev_revision_code", String.valueOf(prevDirtyRevision));
            _params.put("new_revision_code", String.valueOf(newDirtyRevision));
        }
        _params.put("page", String.valueOf(pageNum));
        return run();
    }
    
    public boolean pullItems(String accountUID, String listUID, Map<String, Object> result, long prevDirtyRevision, long newDirtyRevision)
    {
        int pageNum = 0;
        Map<String, Object> pagedResult = null;
        for (int i = 0; i < 1000; i++)
        {
            boolean succeeded = pullItems(accountUID, listUID, pageNum, prevDirtyRevision, newDirtyRevision);
            if (!succeeded)
                return false;
            pagedResult = (Map<String, Object>) _result.get("records");
            if (pagedResult == null)
                break;
            result.putAll(pagedResult);
            // a short page is the last one
            if (pagedResult.size() < MAX_PAGE_SIZE)
                break;
            pageNum++;
        }
        return true;
    }


    /**
     * Selects the lists of the account.
     * 
     * @param accountUID, Account ID generated when Account was created.
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean selectLists(String accountUID)
    {
        _currentMethod = "select_lists";
        _params.clear();
        _params.put("account_uid", accountUID);
        return run();
    }

    /**
     * Push aisles with or without a list context, together with the customized lists enumeration.
     * 
     * @param accountUID, Account ID generated when Account was created.
     * @param listUID Optional Client specific UID of the list.
     * @param cUidAisles List of aisles that are to be pushed.
     */
    public boolean pushAisles(String accountUID, String listUID, String customizedListsEnum, Object cUidAisles, long newDirtyRevision)
    {
        _currentMethod = "push_aisles";
        _params.clear();
        _params.put("account_uid", accountUID);
        if (listUID != null)
            _params.put("list_uid", listUID);
        if (newDirtyRevision > 0)
            _params.put("expected_revision_code", String.valueOf(newDirtyRevision));
        _params.put("records", cUidAisles);
        _params.put(FIELD_CUSTOMIZED_LISTS_ENUM, customizedListsEnum);
        return run();
    }
    
    /**
     * Fetches a page of modified aisles with or without a list context.
     * 
     * @param accountUID, Account ID generated when Account was created.
     * @param listUID The list the aisles are associated with. If null, the revision codes are sent instead.
     * @param pageNum The page number of data to be fetched.
     * @param prevDirtyRevision Previous revision code; sent only without a list.
     * @param newDirtyRevision New revision code; sent only without a list.
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean pullAisles(String accountUID, String listUID, int pageNum, long prevDirtyRevision, long newDirtyRevision)
    {
        _currentMethod = "pull_aisles";
        _params.clear();
        _params.put("account_uid", accountUID);
        if (listUID != null)
            _params.put("list_uid", listUID);
        else
        {
            _params.put("prev_revision_code", String.valueOf(prevDirtyRevision));
            _params.put("new_revision_code", String.valueOf(newDirtyRevision));
        }
        _params.put("page", String.valueOf(pageNum));
        return run();
    }
    
    public boolean pullAisles(String accountUID, String listUID, Map<String, Object> result, long prevDirtyRevision, long newDirtyRevision)
    {
        int pageNum = 0;
        Map<String, Object> pagedResult = null;
        for (int i = 0; i < 1000; i++)
        {
            boolean succeeded = pullAisles(accountUID, listUID, pageNum, prevDirtyRevision, newDirtyRevision);
            if (!succeeded)
                return false;
            pagedResult = (Map<String, Object>) _result.get("records");
            if (pagedResult == null)
                break;
            result.putAll(pagedResult);
            // a short page is the last one
            if (pagedResult.size() < MAX_PAGE_SIZE)
                break;
            pageNum++;
        }
        return true;
    }
    
    /**
     * Given an account_uid, this method will return a list of backups available on the server.
     * 
     * @param accountUID Account ID generated when Account was created.
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean selectBackups(String accountUID)
    {
        _currentMethod = "select_backups";
        _params.clear();
        _params.put("account_uid", accountUID);
        return run();
    }

    /**
     * Commits the backup.
     * 
     * @param accountUID
     * @param backupUID
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean commitBackup(String accountUID, String backupUID)
    {
        _currentMethod = "commit_backup";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("backup_uid", backupUID);
        return run();
    }

    /**
     * Deletes the backup from the server.
     * @param accountUID Account ID generated when Account was created.
     * @param backupUID
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean deleteBackup(String accountUID, String backupUID) 
    {
        _currentMethod = "delete_backup";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("backup_uid", backupUID);
        return run();
    }

    /**
     * Checks if there are any changes for this account.
     * 
     * @param accountUID Account ID generated when Account was created.
     * @return <code>true</code> if call succeeded, <code>false</code> otherwise.
     */
    public boolean checkForChanges(String accountUID)
    {
        _currentMethod = "check_for_changes";
        _params.clear();
        _params.put("account_uid", accountUID);
        String regId = SettingsWrapper.getCloudRegistrationId();
        if (!TextUtils.isEmpty(regId))
        {
            _params.put("registration_id", regId);
        }
        return run();
    }

    public boolean registerDevice(String accountUID, String regId, String operation) {
        _currentMethod = "register_device";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("registration_id", regId);
        _params.put("operation", operation);
        return run();
    }

    public long getRevisionCode() {
        return FormatHelper.parseLong(this.getValue("revision_code"));
    }

    public String getErrorCode() {
        return getValue("error_code");
    }
    
    public long getResult() {
        return FormatHelper.parseLong(this.getValue("result"));
    }

    public static abstract class SyncMightyRunnable extends MightyRunnable
    {
        protected SyncRemoteCall _request = null;
        
        protected SyncRemoteCall getRemoteCall()
        {
            if(_request == null)
            {
                _request = new SyncRemoteCall();
                this.setErrorMessageProvider(_request);
            }
            return _request;
        }
    }
}
