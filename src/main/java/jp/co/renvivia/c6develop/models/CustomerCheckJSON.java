/*
 * Adds one CheckData value to the inherited status and error message. CheckData holds three
 * strings and nothing else.
 */
package jp.co.renvivia.c6develop.models;

public class CustomerCheckJSON extends BaseJSON {
    private CheckData data;

    public CheckData getData() {
        return data;
    }

    public void setData(CheckData data) {
        this.data = data;
    }

    /**
     * CheckData is an inner class, not a static one, so each instance is tied to an enclosing
     * CustomerCheckJSON, and Java code must create it as outer.new CheckData() rather than new
     * CheckData().
     */
    public class CheckData {
        private String cd;
        private String touroku_kubun;
        private String crm_customer_cd;

        public String getCd() {
            return cd;
        }

        public String getCrm_customer_cd() {
            return crm_customer_cd;
        }

        public String getTouroku_kubun() {
            return touroku_kubun;
        }

        public void setCd(String cd) {
            this.cd = cd;
        }

        public void setCrm_customer_cd(String crm_customer_cd) {
            this.crm_customer_cd = crm_customer_cd;
        }

        public void setTouroku_kubun(String touroku_kubun) {
            this.touroku_kubun = touroku_kubun;
        }
    }
}
