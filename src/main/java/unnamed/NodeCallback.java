/*
 * Callback contract for dispatching values to consumers and linking tree nodes.
 */
package unnamed;

import java.util.List;

public interface NodeCallback {

	<T> void dispatch(T value, Consumer<T> consumer);

	void link(
		TreeNode treeNode, int index, List<TreeNode> treeNodes, TreeNode treeNode1);
}
