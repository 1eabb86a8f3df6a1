/*
 * Serves one page of the user list for the logged user's current entity as JSON. On the same
 * endpoint it can first apply a bulk action to a selection: adding or removing a category, setting
 * a beelock category, removing all access, transferring to another entity, or deleting. The
 * selection is the uids request body, and grp_sel decides how it limits the rows. Each action and
 * the final page query build a MultipleRsUser from the same filter, population and entity, over
 * one connection released in finally. The sort order lives in the session's UsersColumns bean, so
 * it persists across calls and can also be set alone through /listusers/orderby. With allIds, the
 * endpoint returns only the matching ids instead of a page.
 */
package be.meldavex.dbw6000.rest;

import be.meldavex.dbw6000.app.LoggedUser;
import be.meldavex.dbw6000.app.RIGHT;
import be.meldavex.dbw6000.beans.UsersColumns;
import be.meldavex.dbw6000.beans.UsersFilter;
import be.meldavex.dbw6000.data.Category;
import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.json.AlertMessage;
import be.meldavex.dbw6000.json.JsonUser;
import be.meldavex.dbw6000.portal.EditGroupUsers;
import be.meldavex.dbw6000.user.MultipleRsUser;
import be.meldavex.dbw6000.user.Population;
import be.meldavex.dbw6000.user.RsUser;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.MeldavexException;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.SqlFormat;
import be.meldavex.dbw6000.utils.TR;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.SessionAttribute;

@SuppressWarnings("SameReturnValue")
@RestController
public class ListUsersAjax extends AbstractRestController {

	/**
	 * JSON result of one page of the users list.
	 */
	class UsersPageResults {
		int page;
		int lastPage;
		int matchCount;
		AlertMessage alertMessage;
		RsUser.COLUMN[] orderBy;
		boolean orderByDesc;

		List<JsonUser> users;

		List<Integer> updatedSelIds;

		public int getPage() {
			return page;
		}

		public int getLastPage() {
			return lastPage;
		}

		public List<JsonUser> getUsers() {
			return users;
		}

		public int getMatchCount() {
			return matchCount;
		}

		public RsUser.COLUMN getOrderBy() {
			// Exposes only the primary sort column, falling back to Name when no order is set.
			return orderBy != null && orderBy.length != 0 ? orderBy[0] : RsUser.COLUMN.Name;
		}

		public AlertMessage getMessage() {
			return alertMessage;
		}

		public boolean isOrderByDesc() {
			return orderByDesc;
		}

		/**
		 * Left out of the JSON while null, which is every case except a partial transfer.
		 */
		@JsonInclude(JsonInclude.Include.NON_NULL)
		public List<Integer> getUpdatedSelIds() {
			return updatedSelIds;
		}
	}

	/**
	 * Counts how many of the given user numbers have a NULL Name. COUNT(*) always yields one row,
	 * so a single next() is enough. The method takes its own connection and releases it in
	 * finally, even when the query fails.
	 */
	public static int getNullUsersCount(int uids[]) throws SQLException, MeldavexException {
		int res = 0;
		Connection con = G.getDB6000().getConnection("w/app/EditGroupUsers");
		try (Statement stmt = con.createStatement();
			 ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM Users WHERE Name IS NULL AND UserNb IN(" + SqlFormat.list(uids) + ")")) {
			rs.next();
			res = rs.getInt(1);
		} finally {
			con.release();
		}
		return res;
	}

	/**
	 * Lists which of the given users are still members of the entity after a transfer, in the same
	 * shape as the allIds list. For example, uids [5, 8, 9] with 8 moved gives [0, 5, 9].
	 */
	List<Integer> getUsersRemainingAfterTransfert(Connection con, int entityId, int uids[]) throws SQLException {
		List<Integer> userIds = new ArrayList<>();
		// The leading 0 matches the placeholder that getPage strips from an incoming uids body, so
		// the client can send this list back unchanged.
		userIds.add(0);

		final MultipleRsUser rsUser = new MultipleRsUser(null, Population.member, entityId);
		rsUser.setUids(uids);
		rsUser.setPageNum(0);
		// Page 0 with an unbounded page size makes the query return every match in one pass.
		rsUser.setPageSize(Integer.MAX_VALUE);
		rsUser.executeQuery(con);
		while (rsUser.next()) {
			userIds.add(rsUser.getUserNb());
		}
		rsUser.close();
		return userIds;
	}

	@RequestMapping(path = {"/listusers"}, produces = "application/json;charset=UTF-8", method = {RequestMethod.GET, RequestMethod.POST})
	@ResponseBody
	Object getPage(HttpSession session, HttpServletResponse response, @SessionAttribute LoggedUser loggedUser, @SessionAttribute UsersColumns bnCols, @RequestParam(required = false) Integer page, @RequestParam(required = false) String search, @RequestParam(required = false) String[] searchBy, @RequestParam(required = false) String orderby,
										 @RequestParam(required = false) String filter_field, @RequestParam(required = false) String filter_oper, @RequestParam(required = false) String[] filter_value, @RequestParam(name = "population", required = false) String paramPopulation, @RequestParam(required = false, defaultValue = "20") int max_rows, @RequestParam(required = false) String grp_sel, @RequestBody(required = false) int uids[], @RequestParam(required = false) String allIds, @RequestParam(required = false) Integer removeCateg, @RequestParam(required = false) String removeAllAccess, @RequestParam(required = false) String delete, @RequestParam(required = false) String print, @RequestParam(required = false) Integer transfer, @RequestParam(required = false) Integer addCategId, @RequestParam(required = false) Integer beelockCateg, @RequestParam(required = false) RsUser.COLUMN addCategCol, @RequestParam(required = false) String addCategElse,
										 @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) Date addCategFrom, @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) Date addCategTo, @RequestParam(name = "spares", required = false, defaultValue = "false") boolean viewSpares) throws MeldavexException {

		Connection con = null;
		try {
			// The connection is opened under the user's name and released in the finally block on
			// every path.
			con = G.getDB6000().getConnection(loggedUser.getName());
			final Language i18n = new Language();
			final Population population = Population.get(paramPopulation);
			UsersFilter filter = null;
			// A filter is built only when a field is named. Otherwise filter stays null for every
			// query below.
			if (filter_field != null && !filter_field.isEmpty()) {
				filter = new UsersFilter();
				filter.setColumn(filter_field);
				filter.setValues(filter_value);
				filter.setOperator(filter_oper);
			}

			// allIds mode returns the ids of every row matching filter, population and selection,
			// ignoring search and paging. It runs before the leading 0 is stripped, so uids is
			// used exactly as received.
			if (allIds != null) {
				List<Integer> userIds = new ArrayList<>();
				userIds.add(0);

				final MultipleRsUser rsUser = new MultipleRsUser(null, population, loggedUser.getCurEntityId());
				rsUser.setFilter(filter);
				rsUser.setInUIds("in".equals(grp_sel));
				rsUser.setUids(uids);
				rsUser.setPageNum(0);
				rsUser.setPageSize(Integer.MAX_VALUE);
				rsUser.executeQuery(con);
				while (rsUser.next()) {
					userIds.add(rsUser.getUserNb());
				}
				rsUser.close();
				return userIds;
			}

			// drop the leading 0 placeholder
			if (uids != null && uids.length > 0 && uids[0] == 0)
				uids = Arrays.copyOfRange(uids, 1, uids.length);

			UsersPageResults result = new UsersPageResults();

			// removeCateg takes precedence over addCategId. A value of 0 or less means no category
			// action.
			int changeCatId = removeCateg != null ? removeCateg : (addCategId != null ? addCategId : 0);
			if (changeCatId > 0) {
				if (!loggedUser.checkRight(RIGHT.ENROL))
					throw new MeldavexException(i18n.tr(TR.Daw_right_denied), HttpStatus.FORBIDDEN);
				final Category catToChange = Category.get(con, changeCatId);
				// The category must exist and belong to the current entity, not just any entity
				// the user can see.
				if (catToChange == null || catToChange.getEntityId() != loggedUser.getCurEntityId())
					throw new MeldavexException(i18n.tr(TR.Daw_right_denied), HttpStatus.FORBIDDEN);

				final MultipleRsUser rsUser = new MultipleRsUser(null, population, loggedUser.getCurEntityId());
				rsUser.setFilter(filter);
				rsUser.setInUIds("in".equals(grp_sel));
				rsUser.setUids(uids);

				// addCategElse is converted with valueOf, so a missing or unknown name throws.
				// That exception goes to the catch-all 500 handler.
				if (removeCateg != null)
					result.alertMessage = rsUser.removeCateg(con, catToChange);
				else
					result.alertMessage = rsUser.addCateg(con, catToChange, addCategCol, MultipleRsUser.WhatIfDirty.valueOf(addCategElse), addCategFrom, addCategTo);
				// Each action clears search, so the refreshed page after it is shown without the
				// search text.
				search = null;
			} else if (beelockCateg != null && beelockCateg >= 0) {
				// Needs ENROL and beelock enabled for the current entity. A beelockCateg of 0
				// still counts as an action.
				if (!loggedUser.checkRight(RIGHT.ENROL) || !G.O.isBeelockEnabled(loggedUser.getCurEntityId()))
					throw new MeldavexException(i18n.tr(TR.Daw_right_denied), HttpStatus.FORBIDDEN);
				final MultipleRsUser rsUser = new MultipleRsUser(null, population, loggedUser.getCurEntityId());
				rsUser.setFilter(filter);
				rsUser.setInUIds("in".equals(grp_sel));
				rsUser.setUids(uids);
				result.alertMessage = rsUser.setBeeLockCateg(con, beelockCateg);
				search = null;
			} else if (removeAllAccess != null) {
				if (!loggedUser.checkRight(RIGHT.ENROL))
					throw new MeldavexException(i18n.tr(TR.Daw_right_denied), HttpStatus.FORBIDDEN);
				final MultipleRsUser rsUser = new MultipleRsUser(null, population, loggedUser.getCurEntityId());
				rsUser.setFilter(filter);
				rsUser.setInUIds("in".equals(grp_sel));
				rsUser.setUids(uids);
				result.alertMessage = rsUser.removeAllAccess(con);
				search = null;
			} else if (transfer != null) {
				// Transfer needs ENROL here and VIEW on the target entity.
				if (!loggedUser.checkRight(RIGHT.ENROL) || !loggedUser.checkRight(transfer, RIGHT.VIEW))
					throw new MeldavexException(i18n.tr(TR.Daw_right_denied), HttpStatus.FORBIDDEN);
				// Every selected id must be a member of the current entity. Otherwise the
				// SecurityException handler answers 403.
				if (EditGroupUsers.getMembersCount(loggedUser.getCurEntityId(), uids) != uids.length) {
					throw new be.meldavex.dbw6000.utils.SecurityException(be.meldavex.dbw6000.utils.SecurityException.TYPE.CROSS_ENTITY);
				}

				final Entity eTransfer = G.getEntity(transfer);
				String message;
				AlertMessage.TYPE amType;
				// The source population is always member, whatever population was requested.
				final MultipleRsUser rsUser = new MultipleRsUser(null, Population.member, loggedUser.getCurEntityId());
				rsUser.setFilter(filter);
				rsUser.setInUIds("in".equals(grp_sel));
				rsUser.setUids(uids);
				int count = rsUser.migrateGroupTo(con, eTransfer, loggedUser.getCurEntity());
				// Fewer moved than selected gives a warning with both counts. For example, 3 of 5
				// moved yields "3/5", plus any of the notes below that apply.
				if (uids.length > count) {
					message = i18n.tr(TR.Users_transferred_count).replace("{{count}}", String.valueOf(count) + "/" + uids.length);
					amType = AlertMessage.TYPE.WARNING;

					if (loggedUser.getCurEntity().isDinlinked() && G.O.getDinlink().contains(RsUser.COLUMN.EntityID)) {
						message += "\n" + i18n.tr(TR.Users_dinlink_where_skipped);
					}
					if (!eTransfer.isVisible()) {
						message += "\n" + i18n.tr(TR.Transfert_to_private_filtered_auxcategs_users);
					}
					// Sends back the users left behind so the client can update its selection.
					result.updatedSelIds = getUsersRemainingAfterTransfert(con, loggedUser.getCurEntityId(), uids);
				} else {
					message = i18n.tr(TR.Users_transferred_count).replace("{{count}}", String.valueOf(count));
					amType = AlertMessage.TYPE.SUCCESS;
				}
				result.alertMessage = new AlertMessage(message, amType);
				search = null;
			} else if (delete != null) {
				if (!loggedUser.checkRight(RIGHT.ENROL))
					throw new MeldavexException(i18n.tr(TR.Daw_right_denied), HttpStatus.FORBIDDEN);
				// Same membership rule as transfer: any selected id outside the current entity
				// leads to a 403 from the security handler.
				if (EditGroupUsers.getMembersCount(loggedUser.getCurEntityId(), uids) != uids.length)
					throw new be.meldavex.dbw6000.utils.SecurityException(be.meldavex.dbw6000.utils.SecurityException.TYPE.CROSS_ENTITY);
				final MultipleRsUser rsUser = new MultipleRsUser(null, population, loggedUser.getCurEntityId());
				rsUser.setFilter(filter);
				rsUser.setInUIds("in".equals(grp_sel));
				rsUser.setUids(uids);
				int count = rsUser.deleteGroup(con);
				result.alertMessage = new AlertMessage(i18n.tr(TR.Users_deleted_count).replace("{{count}}", String.valueOf(count)), AlertMessage.TYPE.SUCCESS);
				search = null;
			}

			// new order by
			if (orderby != null)
				bnCols.setOrder(orderby);

			// The visible columns come from the session bean and depend on the logged user.
			final EnumSet<RsUser.COLUMN> cols = bnCols.getColumns(loggedUser);

			// query
			final MultipleRsUser rsUser = new MultipleRsUser(cols, population, loggedUser.getCurEntityId());
			rsUser.setFilter(filter);
			rsUser.setOrderBy(bnCols.getOrderBy(), bnCols.isOrderByDesc());
			// Spare rows are shown only when requested and never for print output.
			rsUser.setViewSpares(print == null && viewSpares);
			rsUser.setPageSize(max_rows);

			// prepare result
			result.orderBy = rsUser.getOrderBy();
			result.orderByDesc = rsUser.isOrderByDesc();
			// The request's page number is 1-based and is converted to 0-based before it is passed
			// to rsUser.
			result.users = new ArrayList<>();

			if (page != null)
				rsUser.setPageNum(page - 1);
			// Search applies only when there is non-empty text and at least one column to search
			// by.
			if (search != null && !search.isEmpty() && searchBy != null)
				rsUser.setSearch(search, searchBy);

			// The page query keeps the same selection rule as the actions, so the refreshed page
			// stays limited to the selection.
			rsUser.setInUIds("in".equals(grp_sel));
			rsUser.setUids(uids);
			boolean blurFields = false;
			// Users without ENROL get blurred values, but only when a column that needs blurring
			// is actually displayed.
			if (!loggedUser.checkRight(RIGHT.ENROL)) {
				for (final RsUser.COLUMN col : RsUser.COLUMN.getBlurredFields()) {
					if (cols.contains(col)) {
						blurFields = true;
						rsUser.setBlurFields(true);
						break;
					}
				}
			}
			final AlertMessage am = rsUser.executeQuery(con);
			// A message from an action outranks the one from the page query.
			if (result.alertMessage == null)
				result.alertMessage = am;
			result.page = rsUser.getPageNum();
			result.matchCount = rsUser.getTotalRecordsMatching();
			// Ceiling division: 45 matches at 20 rows gives (45+19)/20 = 3 pages, and 0 matches
			// gives 0.
			result.lastPage = (result.matchCount + max_rows - 1) / max_rows;
			int adminId = loggedUser.getCurEntity().getAdministratorId();
			while (rsUser.next()) {
				JsonUser jsUser = new JsonUser(rsUser, blurFields);
				if (cols.contains(RsUser.COLUMN.Rights)) {
					// The rights are split with a flag that is true only for the row whose
					// OperatorID is the entity's administrator, and only when that administrator
					// id is positive.
					jsUser.splitRights(adminId > 0 && adminId == rsUser.getInt(RsUser.COLUMN.OperatorID));
				}

				result.users.add(jsUser);
			}
			rsUser.close();
			return result;
		} catch (SQLException ex) {
			LogManager.getLogger(ListUsersAjax.class).error(ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); //500
			// SQL errors are answered with 500 and their message. When the message mentions
			// OFFSET, a note about the database server version is added.
			if (ex.getMessage().contains("OFFSET"))
				return new AlertMessage(ex.getMessage() + "\r\nMS SQL2005 ? Time to update it!", AlertMessage.TYPE.ERROR);
			else
				return new AlertMessage(ex.getMessage(), AlertMessage.TYPE.ERROR);
		} finally {
			if (con != null)
				con.release();
		}
	}

	/**
	 * Only stores the new sort order in the session bean and returns no body. The next getPage
	 * uses it.
	 */
	@GetMapping(path = "/listusers/orderby/{orderBy}", produces = "application/json;charset=UTF-8")
	@ResponseBody
	void setOrderBy(HttpSession session, HttpServletResponse response, @SessionAttribute UsersColumns bnCols, @PathVariable String orderBy) throws MeldavexException {

		bnCols.setOrder(orderBy);
	}
}
