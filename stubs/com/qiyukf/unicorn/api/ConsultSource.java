// Stand-in for the Qiyu customer-service SDK, which no registry serves: where a consultation
// comes from, and whom it goes to.
package com.qiyukf.unicorn.api;

public class ConsultSource {
    public long groupId;
    public long faqGroupId;
    public boolean robotFirst;

    public ConsultSource(String uri, String title, String custom) {
    }
}
