package fr.m2m.bart.testclient;

import java.io.File;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree of the script files under a folder.
 */
@SuppressWarnings("serial")
public class FileTree extends JTree {

	private final File folder;

	public FileTree(File folder) {
		this.folder = folder;
		refresh();
	}

	/**
	 * Re-reads the folder into the tree.
	 */
	public void refresh() {
		setModel(new DefaultTreeModel(createNode(folder)));
	}

	private static DefaultMutableTreeNode createNode(final File file) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(file) {
			@Override
			public String toString() {
				return file.getName();
			}
		};

		File[] children = file.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children)
				if (!child.isHidden())
					node.add(createNode(child));
		}
		return node;
	}

	/**
	 * Returns the selected file.
	 * 
	 * @return The selected file, or null when nothing or a folder is selected.
	 */
	public File getSelectedFile() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
		if (node == null || !((File) node.getUserObject()).isFile())
			return null;

		return (File) node.getUserObject();
	}
}
