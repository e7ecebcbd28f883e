/*
 * Holds a multivalue record as a tree parsed from text split by high characters: attributes by
 * 254, values by 253, subvalues by 252 and deeper levels by 251 down to 248. parseNode builds the
 * tree, locate and Node.child walk it by 1-based positions, and the typed getters and setters read
 * or replace leaves. Text containing delimiters is stored by serialising the whole tree with the
 * target swapped for that text and reparsing it. toString, equality, hashing, raise and lower all
 * go through Node.appendTo, where each level down uses a delimiter one lower than its parent.
 */
package com.welviro.oetouch.ud;

import android.support.annotation.NonNull;

import com.welviro.sdk.util.JsonModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A custom array implementation supporting delimited access and read-write on
 * dynamic array syntax.
 */
@JsonModel
@JsonDeserialize(using = JsonMapping.DynArrayDeserializer.class)
@JsonSerialize(using = JsonMapping.DynArraySerializer.class)
public class DynArray {

    /**
     * Parsing treats 248 to 254 as level separators; FM (255) stays inside value text.
     */
    public static final char AM = (char) 254;
    public static final char VM = (char) 253;
    public static final char SVM = (char) 252;
    public static final char FM = (char) 255;
    /**
     * Replaced as a whole by setValue at position 0, by setDelimited and by parsing.
     */
    private Node root;

    /**
     * Create a new empty DynArray
     */
    public DynArray() {
        root = new Node();
    }

    /**
     * Create new dynamic array from a delimited string
     *
     * @param s string data
     */
    public DynArray(final String s) {
        root = parseNode(s);
    }

    private DynArray(final Node root) {
        this.root = root;
    }

    // Read access

    public DynArray get(int amNo) {
        return get(amNo, 0, 0);
    }

    public DynArray get(int amNo, int vmNo) {
        return get(amNo, vmNo, 0);
    }

    /**
     * Returns a detached copy of the addressed node, or an empty array if it is missing. The copy
     * is wrapped once per nonzero position, so it keeps its depth, serialises with the same
     * delimiters and sits at position 1 of each wrapped level; e.g. get(2) on A 254 B 253 C yields
     * an array whose attribute 1 is B 253 C.
     */
    public DynArray get(int amNo, int vmNo, int svmNo) {
        Node node = locate(amNo, vmNo, svmNo, false);
        if (node == null) {
            return new DynArray();
        }
        Node newRoot = node.copy();
        if (svmNo > 0) {
            // Create ghost node with svm count to keep subvalue numbers
            newRoot = new Node(newRoot);
        }
        if (vmNo > 0) {
            // Create ghost node with vm count to keep value numbers
            newRoot = new Node(newRoot);
        }
        if (amNo > 0) {
            // Create ghost node with am count to keep attribute number
            newRoot = new Node(newRoot);
        }
        return new DynArray(newRoot);
    }

    @NonNull
    public String getString(int amNo) {
        return getString(amNo, 0, 0);
    }

    @NonNull
    public String getString(int amNo, int vmNo) {
        return getString(amNo, vmNo, 0);
    }

    @NonNull
    public String getString(int amNo, int vmNo, int svmNo) {
        // A missing position reads as the empty string, never null.
        Node node = locate(amNo, vmNo, svmNo, false);
        if (node == null) {
            return "";
        }
        if (node.value != null) {
            // Node is single node
            return node.value;
        }
        // Node is array
        char delimeter = svmNo > 0 ? (char) 251 : vmNo > 0 ? (char) 252 : amNo > 0 ? (char) 253 : (char) 254;
        // Uses the delimiter toString would write between this node's children: 254 at root, 253
        // inside an attribute, 252 inside a value, 251 inside a subvalue; e.g. an attribute
        // holding values B and C gives B, char 253, C.
        StringBuilder builder = new StringBuilder();
        node.appendTo(builder, delimeter);
        return builder.toString();
    }

    public int getInt(int amNo) {
        return getInt(amNo, 0, 0);
    }

    public int getInt(int amNo, int vmNo) {
        return getInt(amNo, vmNo, 0);
    }

    /**
     * Empty or non-numeric text, including a decimal like 1.5, gives 0 rather than an exception.
     */
    public int getInt(int amNo, int vmNo, int svmNo) {
        String stringValue = getString(amNo, vmNo, svmNo);
        if (stringValue.length() > 0) {
            try {
                return Integer.parseInt(stringValue);
            } catch (NumberFormatException nfe) {
                // Do nothing
            }
        }
        return 0;
    }

    public double getDouble(int amNo) {
        return getDouble(amNo, 0, 0);
    }

    public double getDouble(int amNo, int vmNo) {
        return getDouble(amNo, vmNo, 0);
    }

    /**
     * Same rule as getInt: empty or unparseable text yields 0.0.
     */
    public double getDouble(int amNo, int vmNo, int svmNo) {
        String stringValue = getString(amNo, vmNo, svmNo);
        if (stringValue.length() > 0) {
            try {
                return Double.parseDouble(stringValue);
            } catch (NumberFormatException nfe) {
                // Do nothing
            }
        }
        return 0d;
    }

    public long getLong(int amNo) {
        return getLong(amNo, 0, 0);
    }

    public long getLong(int amNo, int vmNo) {
        return getLong(amNo, vmNo, 0);
    }

    /**
     * Text outside the long range also fails to parse and yields 0.
     */
    public long getLong(int amNo, int vmNo, int svmNo) {
        String stringValue = getString(amNo, vmNo, svmNo);
        if (stringValue.length() > 0) {
            try {
                return Long.parseLong(stringValue);
            } catch (NumberFormatException nfe) {
                // Do nothing
            }
        }
        return 0L;
    }

    public boolean getBoolean(int amNo) {
        return getBoolean(amNo, 0, 0);
    }

    public boolean getBoolean(int amNo, int vmNo) {
        return getBoolean(amNo, vmNo, 0);
    }

    /**
     * Only the exact text 1 is true; 0, empty, true or 2 are all false.
     */
    public boolean getBoolean(int amNo, int vmNo, int svmNo) {
        return "1".equals(getString(amNo, vmNo, svmNo));
    }

    /**
     * Applies each nonzero position in turn as a 1-based child index and skips zeros. With create
     * false a missing child gives null; with create true missing nodes are padded in, so the
     * result is never null.
     */
    private Node locate(int amNo, int vmNo, int svmNo, boolean create) {
        checkPosition(amNo, vmNo, svmNo);
        Node node = root;
        if (node != null && amNo > 0) {
            node = node.child(amNo, create);
        }
        if (node != null && vmNo > 0) {
            node = node.child(vmNo, create);
        }
        if (node != null && svmNo > 0) {
            node = node.child(svmNo, create);
        }
        return node;
    }

    // Write access

    public void set(int amNo, String value) {
        set(amNo, 0, 0, value);
    }

    public void set(int amNo, int vmNo, String value) {
        set(amNo, vmNo, 0, value);
    }

    /**
     * Text holding any character from 248 up is rebuilt as structure through setDelimited; other
     * text replaces the addressed node as one leaf.
     */
    public void set(int amNo, int vmNo, int svmNo, String value) {
        if (containsDelimiter(value)) {
            setDelimited(amNo, vmNo, svmNo, value);
        } else {
            setValue(amNo, vmNo, svmNo, value);
        }
    }

    public void set(int amNo, int intValue) {
        set(amNo, 0, 0, intValue);
    }

    /**
     * Delegates with subvalue position 0, storing the third argument as the integer value at
     * (amNo, vmNo).
     */
    public void set(int amNo, int vmNo, int svmNo) {
        set(amNo, vmNo, 0, svmNo);
    }

    /**
     * Number and boolean text never contains delimiter characters, so these setters go straight to
     * setValue.
     */
    public void set(int amNo, int vmNo, int svmNo, int value) {
        setValue(amNo, vmNo, svmNo, Integer.toString(value));
    }

    public void set(int amNo, double dblValue) {
        set(amNo, 0, 0, dblValue);
    }

    public void set(int amNo, int vmNo, double dblValue) {
        set(amNo, vmNo, 0, dblValue);
    }

    public void set(int amNo, int vmNo, int svmNo, double dblValue) {
        setValue(amNo, vmNo, svmNo, Double.toString(dblValue));
    }

    public void set(int amNo, long longValue) {
        set(amNo, 0, 0, longValue);
    }

    public void set(int amNo, int vmNo, long longValue) {
        set(amNo, vmNo, 0, longValue);
    }

    public void set(int amNo, int vmNo, int svmNo, long longValue) {
        setValue(amNo, vmNo, svmNo, Long.toString(longValue));
    }

    public void set(int amNo, boolean boolValue) {
        set(amNo, 0, 0, boolValue);
    }

    public void set(int amNo, int vmNo, boolean boolValue) {
        set(amNo, vmNo, 0, boolValue);
    }

    public void set(int amNo, int vmNo, int svmNo, boolean boolValue) {
        setValue(amNo, vmNo, svmNo, boolValue ? "1" : "0");
    }

    /**
     * The first zero position picks the level: amNo 0 replaces the whole array, vmNo 0 a whole
     * attribute, svmNo 0 a whole value, and any later positions are not used. Missing attribute
     * and value nodes are created, and a single-value node becomes a list whose first element
     * keeps the old text.
     */
    private void setValue(int amNo, int vmNo, int svmNo, String value) {
        checkPosition(amNo, vmNo, svmNo);
        Node newNode = new Node(value);
        if (amNo == 0) {
            // Override root
            root = newNode;
        } else if (vmNo == 0) {
            // Set attribute
            root.setChild(amNo, newNode);
        } else if (svmNo == 0) {
            // Set value
            Node node = root.child(amNo, true);
            node.setChild(vmNo, newNode);
        } else {
            // Set subvalue
            Node node = root.child(amNo, true);
            node = node.child(vmNo, true);
            node.setChild(svmNo, newNode);
        }
    }

    /**
     * Creates the target node if needed, then serialises the tree with that node replaced by the
     * raw text and reparses, so delimiters in the text become real levels; e.g. set(2, B 253 C)
     * makes attribute 2 hold values B and C.
     */
    private void setDelimited(int amNo, int vmNo, int svmNo, String value) {
        checkPosition(amNo, vmNo, svmNo);
        StringBuilder builder = new StringBuilder();
        Node currentNode = locate(amNo, vmNo, svmNo, true);
        root.appendTo(builder, AM, currentNode, value, 1);
        root = parseNode(builder.toString());
    }

    /**
     * Checks that none of the given positions is negative. Invalid position will cause the
     * method to throw an IllegalArgumentException
     *
     * @param amNo  attribute number
     * @param vmNo  value number
     * @param svmNo subvalue number
     * @throws IllegalArgumentException if invalid position is given
     */
    private void checkPosition(int amNo, int vmNo, int svmNo) {
        // The message lists positions with trailing zeros trimmed, so (2,-1,0) gives Invalid
        // DynArray position: <2,-1>.
        if (!(amNo >= 0 && vmNo >= 0 && svmNo >= 0)) {
            LinkedList<Integer> pList = new LinkedList<Integer>();
            pList.addLast(amNo);
            pList.addLast(vmNo);
            pList.addLast(svmNo);
            while (!pList.isEmpty() && pList.peekLast() == 0) {
                pList.removeLast();
            }
            StringBuilder builder = new StringBuilder();
            builder.append("Invalid DynArray position: <");
            boolean hasValue = false;
            for (int pos : pList) {
                if (hasValue) {
                    builder.append(",");
                }
                builder.append(pos);
                hasValue = true;
            }
            builder.append(">");
            throw new IllegalArgumentException(builder.toString());
        }
    }

    // Meta methods

    /**
     * Get number of root elements in array
     *
     * @return int
     */
    public int dcount() {
        return dcount(0, 0);
    }

    /**
     * Get number of elements in the given attribute. A single value counts as one element.
     *
     * @param amNo Attribute number
     * @return element count
     */
    public int dcount(int amNo) {
        return dcount(amNo, 0);
    }

    /**
     * Get number of elements at the given position. A single value counts as one element.
     *
     * @param amNo Attribute number
     * @param vmNo Value number
     * @return element count
     */
    public int dcount(int amNo, int vmNo) {

        // vmNo is only used when amNo is nonzero, so dcount(0, 5) counts the root. An empty array
        // gives 0, a plain value 1; e.g. A 254 B counts 2.
        Node node = null;
        if (amNo == 0) {
            node = root;
        } else if (vmNo == 0) {
            node = root.child(amNo, false);
        } else {
            node = root.child(amNo, false);
            if (node != null) {
                node = node.child(vmNo, false);
            }
        }

        if (node == null) {
            return 0;
        }
        if (node.value != null) {
            return 1;
        }
        if (node.children == null) {
            return 0;
        }
        return node.children.size();
    }

    /**
     * Raise all delimiters by one level, returns new instance of DynArray
     *
     * @return DynArray new instance
     */
    public DynArray raise() {
        // Mode 2 writes every separator one level higher, 253 as 254 and 254 as 255, keeps text as
        // is, and reparses into a new array, leaving this one unchanged.
        StringBuilder builder = new StringBuilder();
        root.appendTo(builder, AM, null, null, 2);
        return new DynArray(builder.toString());
    }

    /**
     * Lower all arguments, returns new instance of DynArray
     *
     * @return DynArray
     */
    public DynArray lower() {
        // Mode 3 writes every separator one level lower, not below 248, and turns 255 inside text
        // into 254; e.g. values joined by 253 come out joined by 252.
        StringBuilder builder = new StringBuilder();
        root.appendTo(builder, AM, null, null, 3);
        return new DynArray(builder.toString());
    }

    // Tools

    @Override
    public String toString() {
        // Starts at the root with 254, each level down using the next lower delimiter; empty
        // elements print as nothing between delimiters.
        StringBuilder builder = new StringBuilder();
        root.appendTo(builder, AM);
        return builder.toString();
    }

    /**
     * Hashing and equality compare serialised text, so arrays that print the same are equal
     * whatever their internal trees.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof DynArray) && toString().equals(obj.toString());
    }

    // Helper

    private boolean containsDelimiter(String value) {
        // Any character at or above 248 counts, including 255.
        if (value != null) {
            for (int j = 0, len = value.length(); j < len; j++) {
                if (value.charAt(j) >= (char) 248) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Single pass with a stack of open nodes, currentDepth being the level of the top one. A lower
     * delimiter first opens child levels down to its own, then the text before it is added as a
     * child (null if empty), then a higher one closes levels back up. E.g. A 253 B 254 C gives a
     * root with an attribute of values A and B, then attribute C. Text without delimiters becomes
     * a leaf root, and a trailing delimiter adds no empty element.
     */
    private Node parseNode(@NonNull String data) {
        LinkedList<Node> parentList = new LinkedList<Node>();
        Node root = new Node();
        Node currentNode = root;
        parentList.addFirst(root);
        char currentDepth = (char) 254;
        int len = data.length();
        int start = 0;
        int i = 0;
        for (; i < len; i++) {
            char c = data.charAt(i);
            if (c >= (char) 248 && c < (char) 255) {
                while (c < currentDepth) {
                    Node newNode = new Node();
                    currentNode.addChild(newNode);
                    parentList.addFirst(newNode);
                    currentDepth--;
                    currentNode = newNode;
                }
                currentNode.addChild(new Node((i > start) ? data.substring(start, i) : null));
                start = i + 1;
                while (c > currentDepth) {
                    parentList.removeFirst();
                    currentDepth++;
                    currentNode = parentList.peekFirst();
                }
            }
        }
        // Text after the last delimiter
        if (i > start) {
            // Trailing text becomes the node's own value if it has no children yet, otherwise its
            // last child.
            String rest = data.substring(start, i);
            if (currentNode.children == null) {
                currentNode.value = rest;
            } else {
                currentNode.children.add(new Node(rest));
            }
        }
        return parentList.getLast();
    }

    /**
     * A leaf when value is set, a branch when children is set; a node with neither prints as
     * nothing.
     */
    private static class Node {

        String value;
        List<Node> children;

        Node() {
            super();
        }

        Node(String value) {
            super();
            this.value = value;
        }

        /**
         * Used by get to add one level of depth; a null child leaves the wrapper empty.
         */
        Node(Node child) {
            super();
            if (child != null) {
                children = new ArrayList<Node>();
                children.add(child);
            }
        }

        /**
         * With create, children up to index are padded as empty nodes and a leaf's own value moves
         * into child 1, so child(3, true) on leaf X leaves [X, empty, empty] and returns the
         * third.
         */
        Node child(int index, boolean create) {
            // Positions start with 1
            final int pos = index - 1;
            if (children != null && pos < children.size()) {
                return children.get(pos);
            }
            if (create) {
                if (children == null) {
                    children = new ArrayList<Node>();
                }
                while (pos >= children.size()) {
                    children.add(new Node());
                }
                if (value != null) {
                    children.get(0).value = value;
                    value = null;
                }
                return children.get(pos);
            } else if (value != null && pos == 0) {
                // A single value acts as its own first child
                return this;
            }
            return null;
        }

        /**
         * Writing an empty or null value at index 1 of a node with at most one child clears the
         * node entirely, so blanking a lone value leaves an empty element. Otherwise the node's
         * value moves to child 1, the list is padded with empty nodes and the child is stored.
         */
        void setChild(int index, Node child) {
            final int pos = index - 1;
            if (pos < 0) {
                // Positions below 1 are ignored
                return;
            }
            if (children == null) {
                children = new ArrayList<Node>();
            }
            if (pos == 0 && children.size() < 2) {
                final String childValue = child.value;
                if (childValue == null || childValue.isEmpty()) {
                    value = null;
                    children = null;
                    return;
                }
            }
            spreadValue();

            while (pos >= children.size()) {
                children.add(new Node());
            }
            children.set(pos, child);
        }

        void addChild(Node child) {
            if (children == null) {
                children = new ArrayList<Node>();
            }
            spreadValue();
            children.add(child);
        }

        /**
         * Turns a leaf into a branch whose first child carries the old value, overwriting child 1
         * if one exists.
         */
        private void spreadValue() {
            if (value != null) {
                if (children.size() == 0) {
                    children.add(new Node(value));
                } else {
                    children.set(0, new Node(value));
                }
                value = null;
            }
        }

        /**
         * Deep copy; an empty children list becomes null in the copy, which prints the same.
         */
        Node copy() {
            Node newNode = new Node();
            newNode.value = value;
            if (children != null && children.size() > 0) {
                newNode.children = new ArrayList<Node>();
                for (Node child : children) {
                    newNode.children.add(child.copy());
                }
            }
            return newNode;
        }

        void appendTo(StringBuilder builder, char delimeter) {
            appendTo(builder, delimeter, null, null, 0);
        }

        /**
         * Mode 0 prints as is, 1 swaps compareNode's subtree for replaceValue, 2 raises and 3
         * lowers the separators written at this level. Children are called with the delimiter one
         * lower and apply the same mode to their own separators.
         */
        void appendTo(StringBuilder builder, char delimeter, Node compareNode, String replaceValue, int mode) {

            if (compareNode == this && replaceValue != null && mode == 1) {
                builder.append(replaceValue);
            } else if (value != null) {
                if (mode == 3) {
                    // Lower field marks to attribute marks
                    for (int i = 0, len = value.length(); i < len; i++) {
                        char c = value.charAt(i);
                        if (c == (char) 255) {
                            builder.append((char) 254);
                        } else {
                            builder.append(c);
                        }
                    }
                } else {
                    // Simply append
                    builder.append(value);
                }
            } else if (children != null) {
                boolean hasValue = false;
                for (Node child : children) {
                    if (hasValue) {
                        if (mode == 2 && delimeter < (char) 255) {
                            builder.append((char) (delimeter + 1));
                        } else if (mode == 3 && delimeter > (char) 248) {
                            builder.append((char) (delimeter - 1));
                        } else {
                            builder.append(delimeter);
                        }
                    }
                    child.appendTo(builder, (char) (delimeter - 1), compareNode, replaceValue, mode);
                    hasValue = true;
                }
            }
        }
    }
}
