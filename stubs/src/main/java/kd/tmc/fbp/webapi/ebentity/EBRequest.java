/* Stand-in of the treasury framework's bank-channel request: a header naming the business and account, and a body. */
package kd.tmc.fbp.webapi.ebentity;

public class EBRequest {

    private Header header = new Header();
    private Object body;

    public Header getHeader() {
        return header;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public static class Header {

        private String customId;
        private String requestSeqId;
        private String bizType;
        private String subBizType;
        private String acctNo;
        private String acctName;
        private String currency;

        public String getCustomId() {
            return customId;
        }

        public void setCustomId(String customId) {
            this.customId = customId;
        }

        public String getRequestSeqId() {
            return requestSeqId;
        }

        public void setRequestSeqId(String requestSeqId) {
            this.requestSeqId = requestSeqId;
        }

        public String getBizType() {
            return bizType;
        }

        public void setBizType(String bizType) {
            this.bizType = bizType;
        }

        public String getSubBizType() {
            return subBizType;
        }

        public void setSubBizType(String subBizType) {
            this.subBizType = subBizType;
        }

        public String getAcctNo() {
            return acctNo;
        }

        public void setAcctNo(String acctNo) {
            this.acctNo = acctNo;
        }

        public String getAcctName() {
            return acctName;
        }

        public void setAcctName(String acctName) {
            this.acctName = acctName;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }
    }
}
