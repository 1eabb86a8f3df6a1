/*
 * Copies a free-field label's id, name, number, mandatory flag and options into a JSON object; the
 * two-argument constructor also sets the inherited writable flag.
 */
package be.meldavex.dbw6000.json;

import be.meldavex.dbw6000.data.Label;

/**
 * Corresponds to JsonNameId with the free-field label's number (1 to 20), whether it is mandatory
 * and its options
 */
public class JsonFreefield extends JsonNameId {
    int number;
    boolean mandatory;
    String[] options;

    /**
     * Leaves every field at its default: id 0, name null, number 0, not mandatory and no options.
     */
    public JsonFreefield() {
        super(0, null);
    }

    public JsonFreefield(Label label) {
        super(label.getId(), label.getName());
        this.number = label.getNumber();
        this.mandatory = label.isMandatory();
        this.options = label.getOptions();
    }

    public JsonFreefield(Label label, boolean writable) {
        this(label);
        this.writable = writable;
    }

    public int getNumber() {
        return number;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /**
     * @return the values the field may take, or null when it is free text
     */
    public String[] getOptions() {
        return options;
    }
}
