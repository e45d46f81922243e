// Stand-in for the UserVoice Android SDK's Config (the SDK is served by no registry).
package com.uservoice.uservoicesdk;

public class Config {

	private final String site;
	private int forumId = -1;
	private boolean showContactUs = true;
	private boolean showKnowledgeBase = true;
	private String guid;
	private String name;
	private String email;

	public Config(String site) {
		this.site = site;
	}

	public String getSite() {
		return site;
	}

	public int getForumId() {
		return forumId;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}

	public void setShowContactUs(boolean showContactUs) {
		this.showContactUs = showContactUs;
	}

	public void setShowKnowledgeBase(boolean showKnowledgeBase) {
		this.showKnowledgeBase = showKnowledgeBase;
	}

	public void identifyUser(String id, String name, String email) {
		this.guid = id;
		this.name = name;
		this.email = email;
	}
}
