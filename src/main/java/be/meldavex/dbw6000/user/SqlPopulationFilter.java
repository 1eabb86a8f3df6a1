/*
 * Builds the SQL WHERE clause that picks rows of the Users table for one entity and one population
 * kind. WHERE() sends system entities to the parc builder and all other entities to the per-entity
 * builder. Each builder switches on the population and returns the finished text. The entity,
 * population and spares flag are fixed at construction. The builders also read global state
 * through G: the entity list with its visibility, whether a Dinlink is configured, and
 * multi-entity mode. Ids are put straight into the text, and some results start with a space while
 * others do not.
 */
package be.meldavex.dbw6000.user;

import be.meldavex.dbw6000.data.Dinlink;
import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.utils.SqlFormat;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class SqlPopulationFilter {

    /**
     * Entity whose rows are selected; its id is written as a number into every non-default clause.
     */
    final Entity entity;
    final Population population;
    /**
     * Only the member population reads this flag; it decides whether unnamed spare rows (Name IS
     * NULL) are included.
     */
    final boolean viewSpares;

    public SqlPopulationFilter(Entity entity, Population population, boolean viewSpares) {
        this.entity = entity;
        this.population = population;
        this.viewSpares = viewSpares;
    }

    // Ids of the non-visible entities, except the given one.
    List<Integer> getOpaqueEntities(int entityId) throws SQLException {
        // The capacity is the full entity count, so the list never grows even when every entity is
        // invisible.
        ArrayList<Integer> opaqueEntities = new ArrayList<>(G.getEntities().size());
        for (Entity en : G.getEntities()) {
            // The parc builders pass 0, so nothing is skipped there unless some entity has id 0.
            if (!en.isVisible() && en.getId() != entityId) {
                opaqueEntities.add(en.getId());
            }
        }
        return opaqueEntities;
    }

    String WHERE() throws SQLException {
        // A system entity owns rows whose EntityID is NULL, so it needs NULL tests instead of the
        // id comparisons used for ordinary entities.
        return entity.isSystem() ? getWhereForParc() : getWhereForEntity();
    }

    private String getWhereForEntity() throws SQLException {
        switch (population) {
            case member:
                StringBuilder sb = new StringBuilder(200);
                // With spares, the clause keeps rows owned by the entity. If the entity has a
                // range, it also keeps unowned, unnamed rows that pass the range's andSql
                // fragment.
                if (viewSpares) {
                    sb.append(" WHERE (Users.EntityID=").append(entity.getId());
                    if (entity.isRange()) {
                        sb.append(" OR (Users.EntityID IS NULL AND Users.Name IS NULL ").append(entity.getRange().andSql());
                        // Spares inside the Dinlink UserNb range are dropped. For example, with a
                        // range of 100 to 199, UserNb 99 and 200 are kept and 100 through 199 are
                        // excluded, both bounds included.
                        if (G.O.isDinlink()) {
                            Dinlink dinlink = G.O.getDinlink();
                            sb.append(" AND (Users.UserNb<").append(dinlink.getRangeFrom())
                                    .append(" OR Users.UserNb>").append(dinlink.getRangeTo()).append(")");
                        }
                        sb.append(") ");
                    }
                    sb.append(")");
                } else {
                    // Without spares, only named rows owned by this entity are kept.
                    sb.append(" WHERE Users.EntityID=").append(entity.getId()).append(" AND Users.Name IS NOT NULL");
                }
                return sb.toString();

            // Named rows match when this entity owns them, or when any of their 13 category slots
            // (the main one plus 12 auxiliary) points to a category that belongs to this entity.
            case access:
                return "WHERE Users.Name IS NOT NULL AND (Users.EntityID=" + entity.getId() +
                        " OR Users.UserNb IN (SELECT DISTINCT UserNb FROM Users U JOIN Categories cat " +
                        "ON (U.CategoryNb=cat.ID OR U.AuxCateg1=cat.ID OR U.AuxCateg2=cat.ID OR U.AuxCateg3=cat.ID OR U.AuxCateg4=cat.ID OR " +
                        "U.AuxCateg5=cat.ID OR U.AuxCateg6=cat.ID OR U.AuxCateg7=cat.ID OR U.AuxCateg8=cat.ID OR " +
                        "U.AuxCateg9=cat.ID OR U.AuxCateg10=cat.ID OR U.AuxCateg11=cat.ID OR U.AuxCateg12=cat.ID) " +
                        "WHERE ( cat.EntityID=" + entity.getId() + "))) ";

            case external:
                // COALESCE turns a NULL owner into 0. Without it, NULL<>id would be unknown, and
                // unowned rows with a category of this entity would be dropped instead of counted
                // as external.
                return "WHERE Users.Name IS NOT NULL AND COALESCE(Users.EntityID,0)<>" + entity.getId() +
                        " AND Users.UserNb IN (SELECT DISTINCT UserNb FROM Users U JOIN Categories cat " +
                        "ON (U.CategoryNb=cat.ID OR U.AuxCateg1=cat.ID OR U.AuxCateg2=cat.ID OR U.AuxCateg3=cat.ID OR U.AuxCateg4=cat.ID OR " +
                        "U.AuxCateg5=cat.ID OR U.AuxCateg6=cat.ID OR U.AuxCateg7=cat.ID OR U.AuxCateg8=cat.ID OR " +
                        "U.AuxCateg9=cat.ID OR U.AuxCateg10=cat.ID OR U.AuxCateg11=cat.ID OR U.AuxCateg12=cat.ID) " +
                        "WHERE ( cat.EntityID=" + entity.getId() + ")) ";

            // Selects named rows owned neither by this entity nor by an invisible one, where no
            // category slot points to a category of this entity. A slot passes when its left join
            // finds nothing (cat.ID IS NULL) or when the category's entity, with NULL read as 0,
            // differs.
            case foreign: {
                List<Integer> excludedEntities = getOpaqueEntities(entity.getId());
                // getOpaqueEntities skips the id it is given, so the entity's own id is added back
                // here. This also makes sure the NOT IN list has at least one id.
                excludedEntities.add(entity.getId());
                String excludedEntityIds = SqlFormat.list(excludedEntities);
                return "WHERE Users.Name IS NOT NULL AND COALESCE(Users.EntityID,0) NOT IN (" + excludedEntityIds + ") " +
                        "AND Users.UserNb IN (SELECT DISTINCT UserNb FROM Users U " +
                        "LEFT JOIN Categories cat0 ON (U.CategoryNb=cat0.ID) " +
                        "LEFT JOIN Categories cat1 ON (U.AuxCateg1=cat1.ID) " +
                        "LEFT JOIN Categories cat2 ON (U.AuxCateg2=cat2.ID) " +
                        "LEFT JOIN Categories cat3 ON (U.AuxCateg3=cat3.ID) " +
                        "LEFT JOIN Categories cat4 ON (U.AuxCateg4=cat4.ID) " +
                        "LEFT JOIN Categories cat5 ON (U.AuxCateg5=cat5.ID) " +
                        "LEFT JOIN Categories cat6 ON (U.AuxCateg6=cat6.ID) " +
                        "LEFT JOIN Categories cat7 ON (U.AuxCateg7=cat7.ID) " +
                        "LEFT JOIN Categories cat8 ON (U.AuxCateg8=cat8.ID) " +
                        "LEFT JOIN Categories cat9 ON (U.AuxCateg9=cat9.ID) " +
                        "LEFT JOIN Categories cat10 ON (U.AuxCateg10=cat10.ID) " +
                        "LEFT JOIN Categories cat11 ON (U.AuxCateg11=cat11.ID) " +
                        "LEFT JOIN Categories cat12 ON (U.AuxCateg12=cat12.ID) " +
                        " WHERE " +
                        "U.Name IS NOT NULL AND COALESCE(U.EntityID,0) NOT IN (" + excludedEntityIds + ") AND " +
                        "(cat0.ID IS NULL OR COALESCE(cat0.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat1.ID IS NULL OR COALESCE(cat1.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat2.ID IS NULL OR COALESCE(cat2.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat3.ID IS NULL OR COALESCE(cat3.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat4.ID IS NULL OR COALESCE(cat4.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat5.ID IS NULL OR COALESCE(cat5.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat6.ID IS NULL OR COALESCE(cat6.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat7.ID IS NULL OR COALESCE(cat7.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat8.ID IS NULL OR COALESCE(cat8.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat9.ID IS NULL OR COALESCE(cat9.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat10.ID IS NULL OR COALESCE(cat10.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat11.ID IS NULL OR COALESCE(cat11.EntityID,0)<>" + entity.getId() + ") AND " +
                        "(cat12.ID IS NULL OR COALESCE(cat12.EntityID,0)<>" + entity.getId() + "))";
            }
            case not_member: {
                List<Integer> excludedEntities = getOpaqueEntities(entity.getId());
                excludedEntities.add(entity.getId());
                // Unowned rows count as entity 0 through COALESCE, so they stay in unless 0 is in
                // the excluded list.
                String excludedEntityIds = " AND COALESCE(Users.EntityID,0) NOT IN (" + SqlFormat.list(excludedEntities) + ") ";
                return "WHERE Users.Name IS NOT NULL" + excludedEntityIds;
            }
            case all: {
                List<Integer> excludedEntities = getOpaqueEntities(entity.getId());
                // With no invisible entities, the NOT IN test is left out completely rather than
                // given an empty list.
                if (excludedEntities.isEmpty()) return "WHERE Users.Name IS NOT NULL";
                return "WHERE Users.Name IS NOT NULL AND COALESCE(Users.EntityID,0) NOT IN (" + SqlFormat.list(excludedEntities) + ")";
            }

            default:
                // An unrecognized population gives an empty string, so the caller's query gets no
                // WHERE filter.
                return "";
        }
    }

    /**
     * Builds the clause for the system entity, whose rows have a NULL EntityID. Most population
     * kinds other than member and all depend on multi-entity mode.
     */
    private String getWhereForParc() throws SQLException {
        switch (population) {
            case member:
                if (!viewSpares) {
                    // Without spares, only named unowned rows are kept.
                    return "WHERE Users.EntityID IS NULL AND Users.Name IS NOT NULL";
                }
                StringBuilder sb = new StringBuilder(200);
                // With spares, unowned unnamed rows are kept only when they lie outside every
                // entity's range, as given by G's fragment, and outside the Dinlink range when one
                // is configured.
                sb.append(" WHERE Users.EntityID IS NULL AND (Users.Name IS NOT NULL OR (Users.Name IS NULL");
                sb.append(G.getSqlNotInEntitiesRange());
                if (G.O.isDinlink()) {
                    Dinlink dinlink = G.O.getDinlink();
                    sb.append(" AND (Users.UserNb<").append(dinlink.getRangeFrom()).append(" OR Users.UserNb>").append(dinlink.getRangeTo()).append(")");
                }
                sb.append("))");

                return sb.toString();

            case access:
                // In multi-entity mode, named rows match when unowned, or when any category slot
                // points to a category with no entity. Outside that mode this population is
                // refused.
                if (G.isModeMultiEntity()) {
                    return " WHERE Users.Name IS NOT NULL AND (Users.EntityID IS NULL OR " +
                            "Users.UserNb IN (SELECT DISTINCT UserNb FROM Users U JOIN Categories cat " +
                            "ON (U.CategoryNb=cat.ID OR U.AuxCateg1=cat.ID OR U.AuxCateg2=cat.ID OR U.AuxCateg3=cat.ID OR U.AuxCateg4=cat.ID OR " +
                            "U.AuxCateg5=cat.ID OR U.AuxCateg6=cat.ID OR U.AuxCateg7=cat.ID OR U.AuxCateg8=cat.ID OR " +
                            "U.AuxCateg9=cat.ID OR U.AuxCateg10=cat.ID OR U.AuxCateg11=cat.ID OR U.AuxCateg12=cat.ID) " +
                            "WHERE (cat.EntityID IS NULL))) ";
                }
                // Callers outside multi-entity mode must ask for member instead; this throws
                // rather than returning a clause.
                throw new UnsupportedOperationException("use member population instead");

            case external:
                if (G.isModeMultiEntity()) {
                    // Owned, named rows match when some category slot points to a category with no
                    // entity.
                    return  " WHERE Users.Name IS NOT NULL AND Users.EntityID IS NOT NULL AND Users.UserNb IN (SELECT DISTINCT UserNb FROM Users U JOIN Categories cat " +
                            "ON (U.CategoryNb=cat.ID OR U.AuxCateg1=cat.ID OR U.AuxCateg2=cat.ID OR U.AuxCateg3=cat.ID OR U.AuxCateg4=cat.ID OR " +
                            "U.AuxCateg5=cat.ID OR U.AuxCateg6=cat.ID OR U.AuxCateg7=cat.ID OR U.AuxCateg8=cat.ID OR " +
                            "U.AuxCateg9=cat.ID OR U.AuxCateg10=cat.ID OR U.AuxCateg11=cat.ID OR U.AuxCateg12=cat.ID) " +
                            "WHERE (cat.EntityID IS NULL)) ";
                }
                // Outside multi-entity mode, the clause only keeps rows whose EntityID is -1.
                return " WHERE Users.EntityID = -1";

            case foreign: {
                // Named rows owned by some entity match when every category slot is empty,
                // unmatched, or points to a category that has an entity. In other words, no slot
                // gives them access to the system entity.
                if (G.isModeMultiEntity()) {
                    // 0 is passed because the system entity has no id to skip.
                    List<Integer> opaques = getOpaqueEntities(0);
                    // The two returned strings differ only in the trailing NOT IN over invisible
                    // owners, which is appended only when that list has ids.
                    if (opaques.isEmpty())
                        return "WHERE Users.Name IS NOT NULL AND Users.EntityID IS NOT NULL AND Users.UserNb IN (SELECT DISTINCT UserNb FROM Users U " +
                                "LEFT JOIN Categories cat0 ON (U.CategoryNb=cat0.ID) " +
                                "LEFT JOIN Categories cat1 ON (U.AuxCateg1=cat1.ID) " +
                                "LEFT JOIN Categories cat2 ON (U.AuxCateg2=cat2.ID) " +
                                "LEFT JOIN Categories cat3 ON (U.AuxCateg3=cat3.ID) " +
                                "LEFT JOIN Categories cat4 ON (U.AuxCateg4=cat4.ID) " +
                                "LEFT JOIN Categories cat5 ON (U.AuxCateg5=cat5.ID) " +
                                "LEFT JOIN Categories cat6 ON (U.AuxCateg6=cat6.ID) " +
                                "LEFT JOIN Categories cat7 ON (U.AuxCateg7=cat7.ID) " +
                                "LEFT JOIN Categories cat8 ON (U.AuxCateg8=cat8.ID) " +
                                "LEFT JOIN Categories cat9 ON (U.AuxCateg9=cat9.ID) " +
                                "LEFT JOIN Categories cat10 ON (U.AuxCateg10=cat10.ID) " +
                                "LEFT JOIN Categories cat11 ON (U.AuxCateg11=cat11.ID) " +
                                "LEFT JOIN Categories cat12 ON (U.AuxCateg12=cat12.ID) " +
                                " WHERE " +
                                " (cat0.ID IS NULL OR cat0.EntityID IS NOT NULL ) AND " +
                                "(cat1.ID IS NULL OR cat1.EntityID IS NOT NULL ) AND " +
                                "(cat2.ID IS NULL OR cat2.EntityID IS NOT NULL ) AND " +
                                "(cat3.ID IS NULL OR cat3.EntityID IS NOT NULL ) AND " +
                                "(cat4.ID IS NULL OR cat4.EntityID IS NOT NULL ) AND " +
                                "(cat5.ID IS NULL OR cat5.EntityID IS NOT NULL ) AND " +
                                "(cat6.ID IS NULL OR cat6.EntityID IS NOT NULL ) AND " +
                                "(cat7.ID IS NULL OR cat7.EntityID IS NOT NULL ) AND " +
                                "(cat8.ID IS NULL OR cat8.EntityID IS NOT NULL ) AND " +
                                "(cat9.ID IS NULL OR cat9.EntityID IS NOT NULL ) AND " +
                                "(cat10.ID IS NULL OR cat10.EntityID IS NOT NULL ) AND " +
                                "(cat11.ID IS NULL OR cat11.EntityID IS NOT NULL ) AND " +
                                "(cat12.ID IS NULL OR cat12.EntityID IS NOT NULL ))";

                    return "WHERE Users.Name IS NOT NULL AND Users.EntityID IS NOT NULL AND Users.UserNb IN (SELECT DISTINCT UserNb FROM Users U " +
                            "LEFT JOIN Categories cat0 ON (U.CategoryNb=cat0.ID) " +
                            "LEFT JOIN Categories cat1 ON (U.AuxCateg1=cat1.ID) " +
                            "LEFT JOIN Categories cat2 ON (U.AuxCateg2=cat2.ID) " +
                            "LEFT JOIN Categories cat3 ON (U.AuxCateg3=cat3.ID) " +
                            "LEFT JOIN Categories cat4 ON (U.AuxCateg4=cat4.ID) " +
                            "LEFT JOIN Categories cat5 ON (U.AuxCateg5=cat5.ID) " +
                            "LEFT JOIN Categories cat6 ON (U.AuxCateg6=cat6.ID) " +
                            "LEFT JOIN Categories cat7 ON (U.AuxCateg7=cat7.ID) " +
                            "LEFT JOIN Categories cat8 ON (U.AuxCateg8=cat8.ID) " +
                            "LEFT JOIN Categories cat9 ON (U.AuxCateg9=cat9.ID) " +
                            "LEFT JOIN Categories cat10 ON (U.AuxCateg10=cat10.ID) " +
                            "LEFT JOIN Categories cat11 ON (U.AuxCateg11=cat11.ID) " +
                            "LEFT JOIN Categories cat12 ON (U.AuxCateg12=cat12.ID) " +
                            " WHERE " +
                            " (cat0.ID IS NULL OR cat0.EntityID IS NOT NULL ) AND " +
                            "(cat1.ID IS NULL OR cat1.EntityID IS NOT NULL ) AND " +
                            "(cat2.ID IS NULL OR cat2.EntityID IS NOT NULL ) AND " +
                            "(cat3.ID IS NULL OR cat3.EntityID IS NOT NULL ) AND " +
                            "(cat4.ID IS NULL OR cat4.EntityID IS NOT NULL ) AND " +
                            "(cat5.ID IS NULL OR cat5.EntityID IS NOT NULL ) AND " +
                            "(cat6.ID IS NULL OR cat6.EntityID IS NOT NULL ) AND " +
                            "(cat7.ID IS NULL OR cat7.EntityID IS NOT NULL ) AND " +
                            "(cat8.ID IS NULL OR cat8.EntityID IS NOT NULL ) AND " +
                            "(cat9.ID IS NULL OR cat9.EntityID IS NOT NULL ) AND " +
                            "(cat10.ID IS NULL OR cat10.EntityID IS NOT NULL ) AND " +
                            "(cat11.ID IS NULL OR cat11.EntityID IS NOT NULL ) AND " +
                            "(cat12.ID IS NULL OR cat12.EntityID IS NOT NULL )) AND Users.EntityID NOT IN (" + SqlFormat.list(opaques) + ") ";
                }
                // Outside multi-entity mode, the same EntityID = -1 test is returned as for
                // external.
                return " WHERE Users.EntityID = -1";
            }
            case not_member:
                // In multi-entity mode, this selects named rows owned by any entity, minus owners
                // that are invisible.
                if (G.isModeMultiEntity()) {
                    List<Integer> opaques = getOpaqueEntities(0);
                    if (opaques.isEmpty()) return " WHERE Users.Name IS NOT NULL AND Users.EntityID IS NOT NULL";
                    return " WHERE Users.Name IS NOT NULL AND Users.EntityID IS NOT NULL AND Users.EntityID NOT IN (" + SqlFormat.list(opaques) + ")";
                }
                // Outside multi-entity mode, only named rows with EntityID -1 are kept.
                return " WHERE Users.Name IS NOT NULL AND Users.EntityID = -1";
            case all: {
                // Unowned rows are mapped to 0 by COALESCE below, so they stay unless 0 is among
                // the invisible entity ids.
                List<Integer> opaques = getOpaqueEntities(0);
                if (opaques.isEmpty()) return " WHERE Users.Name IS NOT NULL";
                return " WHERE Users.Name IS NOT NULL AND COALESCE(Users.EntityID,0) NOT IN (" + SqlFormat.list(opaques) + ") ";
            }

            default:
                // As in the per-entity builder, an unmatched population yields no filter at all.
                return "";
        }
    }
}
