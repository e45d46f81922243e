/*
 * Holds an MLS member's login answer as plain mutable fields: status and error text, agent ids and
 * names, contact and user data, MLS ids, session ids, and the search context with its role. Every
 * field starts empty (null, false or 0) until a parser sets it. The exception is the MLS id list,
 * which exists from construction and is filled in place.
 */
package com.aldevex.models;

import java.util.ArrayList;
import java.util.List;

/**
 * An MLS member as the login of an MLS API describes them: the login status and error, the agent's
 * ids, names, e-mail and user name, the MLS ids they belong to, the session ids, and the search
 * context with the role it gives ("listHubMember", "idxMember" or "agent").
 */
public class AgentInfo extends BaseResponse {

	/**
	 * Login status and error text as the server sent them; nothing here checks or converts them.
	 */
	private String status;
	private String errorMessage;
	/**
	 * Both agent ids are kept as strings, the numeric one included, so no number parsing happens
	 * here.
	 */
	private String agentID;
	private String numericAgentId;
	private String firstName;
	private String lastName;
	private String doingBusinessAsName;
	private String emailAddress;
	private boolean canSendAsSelf;
	private String cssUser;
	private String username;
	private String source;
	private int brandedUserCount;
	/**
	 * Final and without a setter, so callers and the parser share this one list for the object's
	 * life.
	 */
	private final List<StringHolder> mlsIds = new ArrayList<StringHolder>();
	private String uuid;
	private String phpSessionId;
	private String searchContext;
	private String role;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getAgentID() {
		return agentID;
	}

	public void setAgentID(String agentID) {
		this.agentID = agentID;
	}

	public String getNumericAgentId() {
		return numericAgentId;
	}

	public void setNumericAgentId(String numericAgentId) {
		this.numericAgentId = numericAgentId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDoingBusinessAsName() {
		return doingBusinessAsName;
	}

	public void setDoingBusinessAsName(String doingBusinessAsName) {
		this.doingBusinessAsName = doingBusinessAsName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public boolean canSendAsSelf() {
		return canSendAsSelf;
	}

	public void setCanSendAsSelf(boolean canSendAsSelf) {
		this.canSendAsSelf = canSendAsSelf;
	}

	public String getCssUser() {
		return cssUser;
	}

	public void setCssUser(String cssUser) {
		this.cssUser = cssUser;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getBrandedUserCount() {
		return brandedUserCount;
	}

	public void setBrandedUserCount(int brandedUserCount) {
		this.brandedUserCount = brandedUserCount;
	}

	/**
	 * Never null: the parser adds to it.
	 */
	public List<StringHolder> getMlsIds() {
		// The live list, not a copy: what a caller adds or removes shows in this object, including
		// the count toString prints.
		return mlsIds;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getPhpSessionId() {
		return phpSessionId;
	}

	public void setPhpSessionId(String phpSessionId) {
		this.phpSessionId = phpSessionId;
	}

	public String getSearchContext() {
		return searchContext;
	}

	public void setSearchContext(String searchContext) {
		this.searchContext = searchContext;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	@Override
	public String toString() {
		// Prints the MLS id count rather than the ids, and leaves out the business name, e-mail,
		// user flags, branded count, uuid and session ids.
		return "AgentInfo{status=" + status + ", agentID=" + agentID + ", numericAgentId=" + numericAgentId
				+ ", firstName=" + firstName + ", lastName=" + lastName + ", username=" + username
				+ ", source=" + source + ", mlsIds=" + mlsIds.size() + ", searchContext=" + searchContext
				+ ", role=" + role + "}";
	}
}
