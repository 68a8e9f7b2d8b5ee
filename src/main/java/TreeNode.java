/**
 * A doubly linked list kept in ascending order of y, then x. Every node's root
 * points at the list head.
 */
class TreeNode {
    static final short[] rowYs = new short[]{82, 67, 53, 45};
    StageConfig config;
    int row;
    TreeNode root;
    TreeNode next;
    int index;
    private TreeNode prev;
    int state;
    int kind;
    int x = 0;
    int y = 0;

    /**
     * A new node has no root and no neighbours; insert sets its root.
     */
    public TreeNode() {
        this.row = 3;
        this.kind = 0;
        this.index = -1;
        this.root = null;
        this.prev = null;
        this.next = null;
    }

    /**
     * Links node right after this one and gives it this list's root, making this node the root if
     * it had none. It then moves node until its key sits between its neighbours' keys.
     */
    public final void insert(TreeNode node) {
        if (this.root == null) {
            this.root = this;
        }

        node.root = this.root;
        node.prev = this;
        node.next = this.next;
        if (this.next != null) {
            this.next.prev = node;
        }

        this.next = node;
        node.rebalance();
    }

    /**
     * Works only from the first node. It returns false if head has a predecessor; otherwise it
     * points the root of head and of every node after it at head.
     */
    private static boolean setRootChain(TreeNode head) {
        if (head.prev != null) {
            return false;
        } else {
            TreeNode newRoot = head;

            for(TreeNode node = head; node != null; node = node.next) {
                node.root = newRoot;
            }

            return true;
        }
    }

    /**
     * Compares by y first, then x. A node with y 2 sorts before one with y 3 whatever their x, and
     * equal x and y give 0.
     */
    private int compareKey(TreeNode other) {
        if (this.y < other.y) {
            return -1;
        } else if (this.y > other.y) {
            return 1;
        } else if (this.x < other.x) {
            return -1;
        } else {
            return this.x > other.x ? 1 : 0;
        }
    }

    /**
     * Moves this node one swap at a time toward its sorted place, recursing until neither
     * neighbour is out of order. After each swap the roots are reset only when the node now at the
     * front was involved, because setRootChain returns false for any node that has a predecessor.
     */
    public final void rebalance() {
        TreeNode pivot;
        if (this.prev != null && this.compareKey(this.prev) < 0) {
            // swap with the previous node
            if (this.prev != null) {
                pivot = this.prev;
                this.prev.next = this.next;
                if (this.next != null) {
                    this.next.prev = this.prev;
                }

                // This node now sits before its old predecessor.
                this.next = this.prev;
                this.prev = this.prev.prev;
                if (this.prev != null) {
                    this.prev.next = this;
                }

                pivot.prev = this;
                setRootChain(this);
            }

            this.rebalance();
        } else if (this.next != null && this.compareKey(this.next) > 0) {
            // swap with the next node
            if (this.next != null) {
                pivot = this.next;
                this.next.prev = this.prev;
                if (this.prev != null) {
                    this.prev.next = this.next;
                }

                this.prev = this.next;
                this.next = this.next.next;
                if (this.next != null) {
                    this.next.prev = this;
                }

                // The old next node now sits before this one, so it is the one that may have
                // become the head.
                pivot.next = this;
                setRootChain(this.prev);
            }

            this.rebalance();
        }

    }
}
