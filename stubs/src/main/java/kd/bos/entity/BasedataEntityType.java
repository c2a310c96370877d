// Stand-in for the platform's base-data entity type.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    /** The name field of the base data ("name"). */
    public String getNameProperty() {
        return "name";
    }
}
