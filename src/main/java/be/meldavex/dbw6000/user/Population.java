/*
 * Names the user lists an entity's operator can pick; get turns a request value into one.
 */
package be.meldavex.dbw6000.user;

/**
 * The populations of users the users list offers to an operator of an entity.
 */
public enum Population {
    /** users of the operator's entity */
    member,
    /** members, and users holding a category of the entity */
    access,
    /** users of other entities holding a category of the entity */
    external,
    /** users of other entities holding no category of the entity */
    foreign,
    /** users of every other visible entity */
    not_member,
    /** every visible user */
    all;

    /**
     * @return the population of that name, member when null or unknown
     */
    public static Population get(String name) {
        if (name != null) {
            for (Population p : values()) {
                // Matching is exact and case-sensitive: "all" gives all, but "ALL" or "Member"
                // fall back to member.
                if (p.name().equals(name)) {
                    return p;
                }
            }
        }
        return member;
    }
}
