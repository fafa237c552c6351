/*
 * Lazily created singleton that maps MIME type strings to DocumentTypeDelegate classes. Each
 * document type class registers itself from its static initializer. delegateForType creates a new
 * instance through Helper.constructClass on every lookup, so state such as progress counters
 * belongs to that instance.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;

import java.util.ArrayList;

public class DocumentTypeManager {
	public Object init() {
		if ((this) != null) {
			setInternalTypes(new Dictionary());
		}
		return this;
	}
	
	//--------------------------------------------------------------------------------
	// Property methods
	
	private void setInternalTypes(Dictionary newInternalTypes) {
		internalTypes = newInternalTypes;
	}
	
	private Dictionary internalTypes() {
		return internalTypes;
	}
	
	//--------------------------------------------------------------------------------
	// Public methods
	
	public static DocumentTypeManager sharedManager() {
		if (StaticSharedManager == null) {
			StaticSharedManager = (DocumentTypeManager) new DocumentTypeManager().init();
		}
		return StaticSharedManager;
	}
	
	public boolean registerClass(Class delegate, String type) {
		// The first registration for a type wins; a later class for the same type is refused and
		// false returned.
		if (internalTypes.objectForKey(type) != null) {
			return false;
		} else {
			internalTypes.setObject(delegate, type);
			return true;
		}
	}
	
	public DocumentTypeDelegate delegateForType(String type) {
		Class delegate = (Class) internalTypes.objectForKey(type);
	    // An unregistered type yields null, so callers must handle a missing delegate.
	    if (delegate == null) {
	        return null;
	    }
		return (DocumentTypeDelegate) Helper.constructClass(delegate);
	}
	
	public ArrayList registeredTypes() {
		return internalTypes.allKeys();
	}
	
	//--------------------------------------------------------------------------------
	// Data members
	
	protected Dictionary	internalTypes;
	
	private static DocumentTypeManager 			StaticSharedManager = null;
}
