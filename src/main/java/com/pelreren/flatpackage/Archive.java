package com.pelreren.flatpackage;

/**
 * This class represents a "flattened" archive that becomes a <em>folder</em> when the package is first built.
 * For example, a package that is still in development might have the following directory structure:
 * <pre>
 * /DevelopmentFolder
 *  +- /DevelopmentFolder/Readme.txt
 *  +- /DevelopmentFolder/App.app
 *  +     /DevelopmentFolder/App.app/Contents
 *  +     /DevelopmentFolder/App.app/Contents/Info.plist
 *  +     /DevelopmentFolder/App.app/Contents/Resources
 *  +     /DevelopmentFolder/App.app/Contents/Resources/nibs
 *  +     /DevelopmentFolder/App.app/Contents/Resources/etc.
 *  +         ...and so on.
 * </pre>
 *
 * If we nested this structure in a {@link FlatPackage}, it would look like this:
 *
 * <pre>
 * FlatPackage(name="DevelopmentFolder.pkg")
 *   +- PackageFile(name="Readme.txt", contents=(contents))
 *   +- PackageFile(name="App.app", directory=true)
 *   |     +- PackageFile(name="Contents", directory=true)
 *   |     |    +- PackageFile(name="Info.plist", contents=(contents))
 *   |     |    +- PackageFile(name="Resources", directory=true)
 *   |     |    |    +- PackageFile(name="nibs", directory=true)
 *   |     |    |    +- PackageFile(name="etc.", (etc.)
 * </pre>
 *
 * Note in the second example that the root folder "DevelopmentFolder" disappears. However, if that same
 * "DevelopmentFolder" were nested in another subdirectory, it would show up under that subdirectory.
 * "Flattening" simply removes the lowest unit on the directory structure. 
 */
public abstract class Archive extends PackageItem {
	/**
	 * Flattening means the archive is not itself a directory, so children's package paths start at
	 * "/" + their own name (see getPackagePath), and the archive's name never appears in them.
	 */
	public Archive(String name, boolean flatten) {
		// The directory flag is the inverse of flatten: a flattened archive reports isDirectory()
		// false, so writeToStream does not recurse into its children.
		super(name, !flatten);
	}
}
