package com.pelreren.flatpackage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The primary object that represents a package atom that can be added to a package content hierarchy.
 * 
 * The primary method to concentrate on is {@link PackageItem#toByteArray()}. This method should return
 * the representation of the data stored by a particular implementation item as a <code>byte[]</code>, 
 * 
 * Implementations intended to provide specific functionality at an implementation level should extend
 * the implementation, not just the abstract class.  See {@link PackageFile} as an example of this: there
 * is <em>no</em> reason for PackageFile objects to exist that extend directly from PackageItem.
 */
public abstract class PackageItem {
	private final static Logger logger  = Logger.getLogger(PackageItem.class);
	protected static final String LINE_BREAK = "\r\n";
	private final String name;
	private final boolean directory;
	private final List<PackageItem> children = new ArrayList<PackageItem>();
	/**
	 * Keyed by name, so a second child with the same name replaces the first in getChild, while
	 * both stay in children.
	 */
	private final Map<String, PackageItem> childrenByName = new HashMap<String, PackageItem>();
	protected PackageItem parent = null;
	
	protected PackageItem(String name, boolean directory) {
		this.name = name;
		this.directory = directory;
	}

	/**
	 * @return The name of the package item
	 */
	public final String getName() { return name; }
	
	/**
	 * @return <code>True</code> if this item, when written as part of a payload, represents a directory.
	 */
	public final boolean isDirectory() { return directory; }
	
	/**
	 * Returns the parent object nesting the current package item. If there is no parent, this method
	 * returns <em>null</em>.
	 * 
	 * @return The parent package item of this package item in a package hierarchy, or <em>null</em> if this item has no parent.
	 */
	public final PackageItem getParent() { return parent; }
	
	/**
	 * Adds an item as a child item of this package item.
	 * 
	 * @param child The child {@link PackageItem} to add to the package item.
	 */
	public void add(PackageItem child) { 
		children.add(child); 
		childrenByName.put(child.getName(), child);
		// Re-parenting without removing the child from its old parent leaves it listed under both.
		child.parent = this;
	}
	
	public void add(List<PackageItem> children) {
		for (PackageItem child : children) {
			add(child);
		}
	}
	
	public final PackageItem getChild(String name) { return childrenByName.get(name); }
	/**
	 * @return An <em>unmodifiable</em> list of children associated with this package item. 
	 */
	public List<PackageItem> getChildren() { return Collections.unmodifiableList(children); } 
	/**
	 * Returns a list by class, or an empty list if there are no matches
	 * @param c the exact class of the children to return
	 * @return the children whose class is exactly <code>c</code>
	 */
	public final <T extends PackageItem> List<T> getChildren(Class<T> c) {
		List<T> matches = new ArrayList<T>();
		
		for (PackageItem child : getChildren()) {
			// Exact class match: subclasses of c are left out.
			if (child.getClass().equals(c)) {
				matches.add((T)child);
			}
		}
		
		return matches;
	}	
	/**
	 * Children keep their parent reference after clear().
	 */
	public final void clear() { children.clear(); childrenByName.clear(); }
	
	public final String getPackagePath() {
		// Paths restart at any Archive ancestor, e.g. a file "b" in directory "a" under an Archive
		// gives "/a/b".
		if (getParent() == null || getParent() instanceof Archive) {
			return "/" + getName();
		}
		return getParent().getPackagePath() + "/" + getName();
	}
	
	public abstract byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException;

	public final void writeToStream(OutputStream stream) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException {
		// A directory's own bytes come first, followed by each child in insertion order.
		stream.write(this.toByteArray());
		if (isDirectory()) {
			for (PackageItem child : getChildren()) {
				child.writeToStream(stream);
			}
		}
	}
}
