/*
 * Pairs a numeric hint code with its text for tracking notices; both fields can be changed freely.
 */
package quavovik.api.enity;

/**
 * @Description 跟踪提醒
 */
public class HintMsg {
    private int hintCode;
    private String hintStr;

    /**
     * An unset hint reads as code -1 with an empty string, never with null text.
     */
    public HintMsg() {
        hintCode = -1;
        hintStr = "";
    }

    /**
     * Stores hintStr exactly as given, so unlike the default constructor it can leave the text
     * null.
     */
    public HintMsg(int hintCode, String hintStr) {
        this.hintCode = hintCode;
        this.hintStr = hintStr;
    }

    public int getHintCode() {
        return hintCode;
    }

    public void setHintCode(int hintCode) {
        this.hintCode = hintCode;
    }

    public String getHintStr() {
        return hintStr;
    }

    public void setHintStr(String hintStr) {
        this.hintStr = hintStr;
    }

    @Override
    public String toString() {
        return "HintMsg{" +
                "hintCode=" + hintCode +
                ", hintStr='" + hintStr + '\'' +
                '}';
    }
}
