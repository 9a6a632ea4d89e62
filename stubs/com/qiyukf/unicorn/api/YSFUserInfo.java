// Stand-in for the Qiyu customer-service SDK, which no registry serves.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    /** A JSON array text of fields such as {"key":"real_name","value":"..."}. */
    public String data;
}
