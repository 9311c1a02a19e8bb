/*
 * Wraps a RealityDataService connection and a project id as a Login. The service supplies the
 * access token, and the login owns a list of ContextShareResource objects that it closes on close.
 * The static login method gets the service URL and a delegate token from ConnectClient, builds the
 * service and attaches a User assembled from ConnectClient profile data. Other static helpers
 * recognise the reserved ContextShare user name and list the projects that ConnectClient reports.
 */
package com.torvibex.mapping3d.account;

import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.model.user.Organisation;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.platform.bentley.connectclient.ConnectClient;
import com.torvibex.platform.bentley.connectclient.IProjectInfo;
import com.torvibex.platform.bentley.connectclient.IUserInfo;
import com.torvibex.platform.bentley.contextshare.ContextShareResource;
import com.torvibex.platform.bentley.contextshare.RealityDataService;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.List;

public class ContextShareLogin implements Login {

	//
	// Static members
	//
	
	/** To identify connections to ContextShare */
	public static final String USERNAME = "ContextShare";
	
	//
	// Members
	//
	
	private RealityDataService realityDataService;
	
	/**
	 * Stored exactly as passed to the constructor or to login, and only read back through
	 * getProjectId.
	 */
	private String projectId;
	
	/**
	 * Resources owned by this login. getResourceList hands out this same list rather than a copy,
	 * findResource scans it, and close closes each entry and then empties it.
	 */
	private ArrayList<ContextShareResource> resourceList;
	
	private boolean closed;

	/**
	 * Set only by the static login method from getAdminUser, so it is null for logins built with
	 * the public constructor or when ConnectClient is not logged in.
	 */
	private User user;

	//
	// Constructor and accessors
	//
	
	public ContextShareLogin(RealityDataService realityDataService, String projectId) {
		this.realityDataService = realityDataService;
		this.projectId = projectId;
		this.resourceList = new ArrayList<ContextShareResource>();
		this.closed = false;
		this.user=null;
	}
	
	public RealityDataService getRealityDataService() {
		return realityDataService;
	}

	public String getProjectId() {
		return projectId;
		}
	
	public ArrayList<ContextShareResource> getResourceList() {
		return resourceList;
	}

	/**
	 * Linear scan that returns the first resource whose identifier equals the argument, or null
	 * when none does, including after close has emptied the list.
	 */
	public ContextShareResource findResource(String resourceIdentifier) {
		for(ContextShareResource resource : resourceList) {
			if(resource.getResourceIdentifier().equals(resourceIdentifier)) {
				return resource;
			}
		}

		return null;
	}

	public User getUser() {
		return user;
	}

	
	//
	// Implements AccessTokenLogin
	//

	/** 
	 * Get the access token of the reality data service
	 */
	@Override
	public String getAccessToken() {
		// Reads the token from the service on every call, so a token replaced through
		// setAccessToken is returned from then on; the closed flag is not consulted here.
		return realityDataService.getAccessToken();
	}

	public void setAccessToken(String newAccessToken) {
		realityDataService.setAccessToken(newAccessToken);
	}
		
	
	/**
	 * Is the login closed? 
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Close this login 
	 */
	@Override
	public void close() {
		// The guard makes close idempotent: each resource is closed once, and later calls do
		// nothing.
		if(!closed) {
			for(ContextShareResource resource : resourceList) {
				resource.closeResource();
			}

			resourceList.clear();

			closed = true;
		}
	}

	//
	// Static methods
	//
	
	/** 
	 * Indicates whether the specified user name corresponds to an item stored on ContextShare. 
	 */
	public static boolean isContextShareUser(String userName) {
		// Case-insensitive match against USERNAME, so "contextshare" and "CONTEXTSHARE" both
		// qualify; CloudLogin.login uses this test to route to this class.
		if(Strings.equalsIgnoreCase(userName, USERNAME)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Create a login into ContextShare for the given project
	 * @param clientId
	 * @param clientSecret
	 * @param userName
	 * @param projectId project id on ContextShare
	 * @return login 
	 * @throws Exception
	 */
	public static ContextShareLogin login(String clientId, String clientSecret, String userName, String projectId) throws Exception {
		Message.print("ContextShareLogin", "Creating login into ContextShare!");
		
		String actualProjectId = projectId;
		Message.print("ContextShareLogin", "Project id is '" + actualProjectId + "'");

		String serviceURL = getRDS_URL();
		Message.print("ContextShareLogin", "Connecting to reality data service '" + serviceURL + "'" );
		
		// The token is requested from ConnectClient for the discovered service URL, and the new
		// service is built from it.
		String token = ConnectClient.GetSerializedDelegateSecurityToken(serviceURL);
		
		RealityDataService realityDataService = new RealityDataService(serviceURL, token);
		
		// May be null when ConnectClient is not logged in, and the login is still created in that
		// case.
		User adminUser = getAdminUser() ;

		ContextShareLogin cs = new ContextShareLogin(realityDataService, actualProjectId);
		cs.user = adminUser;

		return cs;
	}
	
	public static boolean hasConnectClient() {

		// Check that the ConnectClient has loaded
		boolean connectClientExists = false;
		if(ConnectClient.class != null) {
			connectClientExists = true;
		}

		return connectClientExists;
	}
	
	//
	// ConnectClient interface
	//
	
	/**
	 * Get the Reality Data Service URL using the Buddi discovery client;
	 * @return
	 */
	public static String getRDS_URL() {
		// The URL is looked up through ConnectClient under the service name "RealityDataServices".
		String serviceURL = ConnectClient.GetBuddiUrl("RealityDataServices");
		return serviceURL;
	}

	
	/**
	 * Builds a User from ConnectClient profile data with ids fixed at 0, a single "resource_admin"
	 * group, and an organisation whose only storage space is also its default; returns null when
	 * not logged in.
	 */
	public static User getAdminUser(){

		if (ConnectClient.IsLoggedIn()) {
			IUserInfo userInfo = ConnectClient.GetUserInformation(); 
			User user = new User() ;
			user.id=0L ;
			user.orbit_id=0L ;
			user.email= userInfo.getUserEmail() ;
			// username receives the full name and first_name receives the user name as
			// ConnectClient reports them, while last_name stays empty.
			user.username= userInfo.getUserFullName() ;
			user.first_name= userInfo.getUserName() ;
			user.last_name= "";
			user.description= USERNAME ;

			// Add UserGroups
			// --------------
			UserGroup ug;
			ug = new UserGroup() ;
			ug.type = "resource_admin" ;
			user.userGroups = new ArrayList<UserGroup>() ;
			user.userGroups.add(ug) ;

			// Add Organisation
			// ----------------
			Organisation org = new Organisation() ;
			org.id=0L ;
			org.name= userInfo.getOrganization();
			org.country=userInfo.getUserCountry() ;
			org.website= userInfo.getUserUltimateSite() ;
			StorageSpace ss = new StorageSpace () ;
			ss.id=0L ;
			ss.code="cs" ;
			ss.name= USERNAME;
			ss.type= "private" ;
			// The same StorageSpace instance is both the default and the sole list entry, so a
			// change to one is visible through the other.
			org.default_storage_space = ss ;

			org.storage_space = new ArrayList<StorageSpace>() ;
			org.storage_space.add(ss);

			user.organisation=org;

			return user;
		}else{
			return null;
		}

	}
	
	
	/**
	 * get the project names and ids
	 * @return
	 */
	public static List<ItemHolder> getProjects(){
		Message.print("ContextShareLogin", "Get projects");

		List<ItemHolder> result = new ArrayList<ItemHolder>();

		String aux = Settings.get("contextshare.projects.number", null);
		// When the setting gives no number, -1 is the value passed on to GetProjects.
		int numberOfProjects = Numbers.getInteger(aux, -1);
    	ArrayList<IProjectInfo> list = ConnectClient.GetProjects(numberOfProjects);

		// A null list from ConnectClient yields an empty result rather than an error.
		if (list != null) {
			Message.print("ContextShareLogin", "Number of projects = " + list.size());
			for (int i = 0; i < list.size(); i++) {
				IProjectInfo project = list.get(i);
				// Each project becomes an id and name pair, in the order ConnectClient returns
				// them.
				result.add(new ItemHolder(project.getId(), project.getName()));
			}

		}
		
		return result;

	}
	
}
