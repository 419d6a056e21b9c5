/*
 * Holds one identification result: a person id and a confidence, both set at construction and read
 * through getters.
 */
package quavovik.api.enity;

/**
 * 识别结果：人员id与相似度
 */
public class YMPerson {
    private int personId;
    private int confidence;

    public YMPerson(int personId, int confidence) {
        this.personId = personId;
        this.confidence = confidence;
    }

    public int getPersonId() {
        return personId;
    }

    public int getConfidence() {
        return confidence;
    }
}
