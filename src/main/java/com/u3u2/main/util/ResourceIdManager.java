package com.u3u2.main.util;

import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * <p>
 * <tt>ResourceIdManager</tt>  Manager  class for Android application's resource Id string.
 * Currently supports resource strings for common Android classes contained in R class
 * </p>
 */

public class ResourceIdManager {
	public static final String LOG_TAG = "ResourceIdManager";
	
	/**
	 * Created eagerly. The id table is per instance, but tables are also cached statically by
	 * class name.
	 */
	private static ResourceIdManager resourceIdMgr  = new ResourceIdManager() ;
    public static ResourceIdManager getInstance() {
		return resourceIdMgr;
	}
    private static Hashtable s_resourceMap;   
    
    private  ResourceIdManager(){};
    private  Hashtable m_resourceIds;
    /**
     * This method loads Android resource ID strings into the ResourceIdManager and 
     * must be called before any other ResourceIdManager method is used
     * @param resourceClassPath fully-path name of android R class from your application project directory
     */
    
    public void  init(String resourceClassPath) {
    	try {
			// If the class is not found, the id table stays as it was, possibly null.
			init( Class.forName(resourceClassPath));
		} catch (ClassNotFoundException e) {
			System.out.format("Class not found:  %s%n%n", resourceClassPath);
		}
    	
    }
    
    private static void  gatherResourceInfo(Class  resourceRClass, Hashtable resourceIds) {
    	Class[] nestedClasses = resourceRClass.getClasses();
    	int len = nestedClasses.length;
    	
    	// loop for all R compartments in R
    	for (int i = 0; i < len; i++){
    		Class rClass = nestedClasses[i];
    		String className = rClass.getName();
    		//Get compartment name from class name, ex. com.xyz.R$layout -> layout
    		int dollarPos = className.lastIndexOf('$');
    		if (dollarPos >= 0){
    			className = className.substring(dollarPos + 1);
    		}
    		Field[] flds = rClass.getDeclaredFields();
    		int lenFlds = flds.length;
    		for (int j = 0; j < lenFlds; j++){
    			Field fld = flds[j];
    			try {
    				//Create key for Hashtable in form: compartment.resourceName
    				String key = String.format("%s.%s" ,className, fld.getName() ).intern();
    				//Duplicate resource keys are not added
    				if( resourceIds.containsKey(key) ) {
    					System.out.format( "Did not add duplicate resource key %s", key);
    				}
    				else {
    					// R fields are static, so the object argument is ignored. Fields that are
    					// not int, such as int[] arrays, throw IllegalArgumentException and are
    					// skipped.
    					resourceIds.put( key, fld.getInt(rClass)  );
    				}
				} catch (IllegalArgumentException e) {
					System.out.format( "IllegalArgumentException");
				} catch (IllegalAccessException e) {
					System.out.format( "IllegalAccessException");
				}
    			
    		}
    	}
    }
    private void  init(Class  resourceRClass) {
    	if ( s_resourceMap == null) {
    		s_resourceMap = new Hashtable();
    	}
    	if (!s_resourceMap.contains(resourceRClass)) {
    		// if Resource class hasn't been loaded into  Hashtable, then load
    		m_resourceIds = new Hashtable() ;
    		// Builds a fresh table for this class and stores it under the class name.
    		gatherResourceInfo(resourceRClass, m_resourceIds);
    		s_resourceMap.put(resourceRClass.getName(), m_resourceIds);
    	}
    	else {
    		// otherwise just return ptr to existing Hashtable
    		m_resourceIds = (Hashtable) s_resourceMap.get(resourceRClass);
    	}
    	return ;
    }
      
    /**
     * This method retrieves android resource Id  in an application's R resource Id class
     * 
     * @param resourcePath  Name of resource to get ID for. Syntax is: compartment.resourceName (i.e. drawable.yourImage )
     *
     * @return resourceId. Note if resourceIdMgr is constructed with class containing duplicate resource names,
     * 					   the first name from within the class is returned

     * @throws IllegalArgumentException when input resource name is null
     * @throws Resources.NotFoundException when resource name not found
     */
     
    public int getId(String resourcePath) throws  IllegalArgumentException , Resources.NotFoundException {
    	int resource = 0;
    	// A missing table is only logged. The containsKey call below then throws
    	// NullPointerException if init has not loaded a table.
    	if(m_resourceIds == null){
    		Log.d(LOG_TAG, "m_resourceIds size = null");
    	}
    	if ( resourcePath == null) {
               throw new IllegalArgumentException();
        }
    	String key = resourcePath.intern();
    	if ( m_resourceIds.containsKey(key) == false ) {
    		throw new Resources.NotFoundException(key);
    	}
    	// Unboxes the stored Integer. Keys are only added with int values.
    	resource = (Integer)m_resourceIds.get(key);
    	
    	return resource;
    }
      
    /**
     * Returns true while no id table is loaded.
     */
    public boolean isGc() {
		if (m_resourceIds == null){
			return true;
		}else {
			return false;
		}
    }

	
}
