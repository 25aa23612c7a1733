/*
 * Mutable bean: each property has a plain getter and setter with no checks, so values stay exactly
 * as set, including null strings and any int, until set again.
 */
package cv.crr.generator.converter;

/**
 * Represents a field of the CRR specification: its tab, format, length, position and management rule.
 *
 */
public class CRRField {

    private String tab;
    private CRRFieldFormat format;
    private int length;
    private int position;
    /**
     * CRRHandlerTest treats a null and an empty rule alike, as a field with no rule.
     */
    private String managementRuleCRR;

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public CRRFieldFormat getFormat() {
        return format;
    }

    public void setFormat(CRRFieldFormat format) {
        this.format = format;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getManagementRuleCRR() {
        return managementRuleCRR;
    }

    public void setManagementRuleCRR(String managementRuleCRR) {
        this.managementRuleCRR = managementRuleCRR;
    }
}
