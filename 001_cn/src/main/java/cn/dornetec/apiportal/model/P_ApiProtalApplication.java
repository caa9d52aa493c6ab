/*
 * Bean for one portal application, loaded by ApiPortalApplicationDaoImpl.
 */
package cn.dornetec.apiportal.model;

import cn.dornetec.framework.core.base.BaseEntry;

/**
 * API门户中的一个应用
 */
public class P_ApiProtalApplication extends BaseEntry {

	/**
	 * The application's id and display name within the portal.
	 */
	private String portalAppId;
	private String portalAppName;
	/** 可见的用户,为空时所有用户可见 */
	private String visibleUserIds;

	public String getPortalAppId() {
		return portalAppId;
	}

	public void setPortalAppId(String portalAppId) {
		this.portalAppId = portalAppId;
	}

	public String getPortalAppName() {
		return portalAppName;
	}

	public void setPortalAppName(String portalAppName) {
		this.portalAppName = portalAppName;
	}

	public String getVisibleUserIds() {
		return visibleUserIds;
	}

	public void setVisibleUserIds(String visibleUserIds) {
		this.visibleUserIds = visibleUserIds;
	}
}
