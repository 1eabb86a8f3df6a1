/*
 * Represents an operator logged in to a web session, keeping a current entity chosen among the
 * entities in the rights map and recording a login event the first time each entity is entered.
 * The preferred entity is read from and saved to general options keyed by the operator id, and
 * falls back to the first available entity. Alerts are queued under a lock on their list and
 * drained by getAlerts. Property change events add or remove entities and switch away from a
 * deleted current entity. Serializing stores a logout event, while deserializing always throws.
 */
package be.meldavex.dbw6000.app;

import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.data.GeneralOptions;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.TR;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;

/**
 * This class is the operator. He must be ready to be passed to a session member (Serializable).
 */
public class LoggedUser extends Operator implements Serializable, PropertyChangeListener
{
    /**
     * One entry per entity entered; millisOut stays 0 while the operator is in that entity and
     * holds the leave time after switching away.
     */
    public static class LoginEvent
    {
        int entityId;
        long millisOut;
        public LoginEvent(int id)
        {
            entityId = id;
        }

    }
    private Entity curEntity;
    private int preferredEntityId = -1;
    /**
     * Guarded by synchronizing on the list itself when adding and when draining.
     */
    final ArrayList<AlertMessage> alerts = new ArrayList<AlertMessage>(2);
    /**
     * Entries are only added or updated, never removed, so the size counts distinct entities
     * entered in this session.
     */
    private final ArrayList<LoginEvent> loginEvents;

    @Deprecated
    private LoggedUser() {
        loginEvents = null;
    }

    public LoggedUser(Operator user) throws NullPointerException, SQLException
    {
        super(user);
        loginEvents = new ArrayList<LoginEvent>();
        // Sets the current entity before the constructor returns when the operator has at least
        // one entity or is the database master.
        reloadEntities();
    }

    public static LoggedUser get(HttpSession session) {
        if (session == null)
            return null;
        return (LoggedUser) session.getAttribute("loggedUser");
    }

    public int getCurEntityId()
    {
        if (curEntity == null)
            return -1;
        return curEntity.getId();
    }

    public Entity getCurEntity() {
        return curEntity;
    }

    static String W_OPTION_DEFAULT_ORG = "W_DefaultEntityId";
    public static final String PROP_ORDER_BY = "ORDERBY";

    /**
     * Returns the preferred entity id, loaded from the general options when not yet defined.
     *
     * @return the preferred entity id
     */
    private int getPreferredEntityId()
    {
        // A negative value means not yet resolved; if the SQL call fails it stays -1 and -1 is
        // returned. Example: stored option 7 with entities {3,5} gives a negative binarySearch
        // result, so 3 is used; binarySearch expects entityIds in ascending order.
        if (preferredEntityId < 0)
        {
            try
            {
                int[] entityIds = getEntities();
                preferredEntityId = GeneralOptions.getInt(String.valueOf(getId()), W_OPTION_DEFAULT_ORG, entityIds[0]);
                // test if preferredEntityId is in entities
                if (Arrays.binarySearch(entityIds, preferredEntityId) < 0)
                    preferredEntityId = entityIds[0];
            }
            catch (SQLException ex)
            {
                LogManager.getLogger(LOG.JDBC).error(ex);
            }
        }
        return preferredEntityId;
    }

    private void setCurEntity(int entityId) throws SQLException
    {
        // Is -1 when no entity was set yet, so the first call always counts as a switch.
        int previousEntityId = getCurEntityId();
        curEntity = G.getEntity(entityId);
        // Example: moving from 3 to 5 with events for 3 and 5 stamps 3 as left and resets 5 to 0
        // without a new event; moving to an unseen 8 adds an event and stores it through Event.
        if (previousEntityId != entityId) {
            boolean alreadyLoggedIn = false;
            for (LoginEvent ev : loginEvents) {
                if (ev.entityId == previousEntityId) { // log out from previous entity
                    ev.millisOut = System.currentTimeMillis() - 100; // guarantee that timeIn < timeOut
                }
                else if (ev.entityId == entityId) { // log back in to an entity already visited
                    ev.millisOut = 0;
                    alreadyLoggedIn = true;
                }
            }

            if (! alreadyLoggedIn) { // log in into current entity
                loginEvents.add(new LoginEvent(entityId));
                Event.storeLoginEvent(this, entityId);
            }
        }
        // Runs on every call, even when the entity did not change.
        curEntity.refreshCache();
    }

    /**
     * Set the site. The site can't be set to another one than those available in
     * the list {@link #getEntities getEntities}.
     * 
     * @param entityId
     */
    public boolean setCurEntityId(int entityId)
    {
        // Reselecting the current entity returns false and writes no option.
        if (curEntity != null) {
            if (entityId == curEntity.getId())
                return false;
        }
        // Entities without rights are rejected with an unchecked exception before any state
        // changes.
        if (! mapEntityRights.containsKey(entityId))
            throw new RuntimeException("This entity is not a valid selection.");

        // Set before saving, so a failed save is only logged and the method still returns true.
        preferredEntityId = entityId;
        try
        {
            GeneralOptions.setOption(null, String.valueOf(getId()), W_OPTION_DEFAULT_ORG, preferredEntityId);

            setCurEntity(entityId);
        }
        catch (SQLException ex)
        {
            LogManager.getLogger(LOG.JDBC).error(ex);
        }
        return true;
    }

    public boolean isManager() {
        return isManager(getCurEntityId());
    }

    public boolean checkRight(RIGHT r) {
        return checkRight(getCurEntityId(), r);
    }

    @Override
    public EnumSet<RIGHT> getRights(int entityID) {
        return super.getRights(entityID);
    }

    public EnumSet<RIGHT> getRights()
    {
        return super.getRights(getCurEntityId());
    }

    @Override
    public final void reloadEntities() throws SQLException
    {
        super.reloadEntities();
        // With an empty rights map and no database master role, curEntity keeps its previous
        // value.
        if (mapEntityRights.size() > 0)
        {
            setCurEntity(getPreferredEntityId());
            G.getEntity(0).refreshCache();
        }
        else if (isAdminDbm()) // DBMaster may have no entity
            setCurEntity(0); // for managing the database, log on 0 entity
    }

    public void addAlert(AlertMessage alert)
    {
        synchronized (alerts) {
            alerts.add(alert);
        }
    }

    public final void addAlert(String message, AlertMessage.TYPE type)
    {
        synchronized (alerts) {
            alerts.add(new AlertMessage(message, type));
        }
    }

    public final void addAlert(TR message, AlertMessage.TYPE type)
    {
        addAlert(getLng().tr(message), type);
    }

    /**
     * Returns null, not an empty list, when nothing is queued; the unlocked copy only tests
     * emptiness, and the second copy is taken and cleared under the lock so alerts added in
     * between are not lost.
     */
    public List<AlertMessage> getAlerts()
    {
        ArrayList<AlertMessage> list = new ArrayList<AlertMessage>(alerts);
        if (! list.isEmpty())
        {
            synchronized (alerts) {
                list = new ArrayList<AlertMessage>(alerts);
                alerts.clear();
            }
            return list;
        }
        return null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Enum valueOf throws IllegalArgumentException for property names that are not G.MSG
        // constants.
        switch (G.MSG.valueOf(evt.getPropertyName()))
        {
            case ENTITY_ADDED:
                // Only a database master picks up new entities, with every right.
                if (! isAdminDbm())
                    return;
                Integer eid = (Integer) evt.getNewValue();
                mapEntityRights.put(eid, EnumSet.allOf(RIGHT.class));
                break;
            case ENTITY_DELETED: // deletion of a entity
                eid = (Integer) evt.getNewValue();
                if (mapEntityRights.containsKey(eid))
                {
                    mapEntityRights.remove(eid);

                    // Resetting preferredEntityId to -1 makes getPreferredEntityId read the stored
                    // option again and fall back to the first remaining entity.
                    if (getCurEntityId() == eid) { // cur entity was deleted
                        LogManager.getLogger(LOG.JDBC).warn("Hot remove entity " + eid + " for operator " + getName());
                        preferredEntityId = -1; // undefined
                        try
                        {
                            setCurEntity(getPreferredEntityId());
                        }
                        catch (SQLException ex)
                        {
                            LogManager.getLogger(LOG.JDBC).error(ex);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Language getLng() {
        // Returns a new default Language on each call.
        return new Language();
    }

    /* In case of session serialization, this stores the logout event.
     * Session deserialization is forbidden, see readObject */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes no fields to the stream; serializing only records the logout.
        Event.storeLogoutEvent(this);
    }
    private void readObject(ObjectInputStream in) throws IOException {
        // throw error to make sure that session deserialization is disabled
        throw new NotSerializableException(
                "Session restoration must be disabled. To avoid this error message, " +
                "add <Manager pathname=\"\" /> in tomcat/conf/localhost/dinside.xml");
    }

    public int getLoggedInCount() {
        // Counts entities entered, but reports 0 while the password is invalid or must be updated.
        if (isPasswordValid() && ! isPwToUpdate())
            return loginEvents.size();
        else
            return 0;
    }

    /**
     * @return the login events of this operator, one per entity logged in to
     */
    public ArrayList<LoginEvent> getLoginEvents() {
        // Returns the live list, so changes by callers affect this operator's events.
        return loginEvents;
    }
}
