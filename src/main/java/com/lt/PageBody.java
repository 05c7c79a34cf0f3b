/*
 * Holds the layout of one page body: a rectangle given by x, y, width and height, a style token,
 * and five lists of text, image, checkbox, text-field and replacement items. Callers set the
 * rectangle with setPageBody, either from ints or from numeric strings, and fill the lists through
 * the add methods or by handing a DOM NodeList to importBody. importBody reads the attributes of
 * each element, builds an item through that item type's newInstance factory and passes it to the
 * matching add method. Each list is created on its first add, so its getter returns null until
 * then. cleanObject puts the rectangle back to -1 and drops the text, image and replacement lists.
 */
package com.lt;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for describing abstraction of a page body
 */
public class PageBody {

    /** Left position of body */
    private int x = -1;

    /** Top position of body */
    private int y = -1;

    /**
     * Width of the body, -1 until setPageBody is called; this is the same sentinel used for x and
     * y.
     */
    private int width = -1;

    /**
     * Height of the body, -1 until setPageBody is called and again after cleanObject.
     */
    private int height = -1;

    /** Style token of the body */
    private String style = "";

    /** List of text items to be placed on the page */
    private ArrayList textList = null;

    /** List of image items to be placed on the page */
    private ArrayList imageList = null;

    /** List of strings for replacing tagged areas in the text */
    private ArrayList replaceList = null;

    /** List of checkboxes to be placed on the page */
    private ArrayList checkboxList = null;

    /** List of textfields to be placed on the page */
    private ArrayList textfieldList = null;
    /*-----------------------------------------------------------------------*/

    private PageBody() {
    }
    /*-----------------------------------------------------------------------*/

    /**
     * Creates a new instance of PageBody
     */
    static public PageBody newInstance() {
        // The constructor is private, so this is the only way to create a body from outside; each
        // call returns a new object with all four dimensions at -1, an empty style and every list
        // null.
        return (new PageBody());
    }
    /*-----------------------------------------------------------------------*/

    public void setPageBody(int inX, int inY, int inW, int outH) {
        // Values are stored as given, with no check for negative or zero sizes; the fourth
        // argument becomes the height.
        this.x = inX;
        this.y = inY;
        this.width = inW;
        this.height = outH;
    }
    /*-----------------------------------------------------------------------*/


    public void setStyle(String style) {
        // Replaces the default empty string; a null argument is stored too, and getStyle then
        // returns null.
        this.style = style;
    }
    /*-----------------------------------------------------------------------*/

    public void setPageBody(String inX, String inY, String inW, String outH) {
        // Integer.parseInt throws NumberFormatException for null, empty or non-integer text such
        // as "12.5". The fields are assigned in order, so a failure part way leaves the earlier
        // ones changed: ("10", "20", "abc", "5") sets x to 10 and y to 20 but keeps the old width
        // and height.
        this.x = Integer.parseInt(inX);
        this.y = Integer.parseInt(inY);
        this.width = Integer.parseInt(inW);
        this.height = Integer.parseInt(outH);
    }
    /*-----------------------------------------------------------------------*/

    public void addText(LetterText newText) {
        // The list is made on the first add, so getTextList returns null rather than an empty list
        // until a text is added; items keep insertion order, and duplicates or null items are
        // stored as they are.
        if (this.textList == null) {
            this.textList = (new ArrayList());
        }
        this.textList.add(newText);
    }
    /*-----------------------------------------------------------------------*/

    public void addImage(LetterImage newImage) {
        // Created lazily like the text list; getImageList is null until the first image is added.
        if (this.imageList == null) {
            this.imageList = (new ArrayList());
        }
        this.imageList.add(newImage);
    }
    /*-----------------------------------------------------------------------*/

    public void addCheckBox(LetterCheckBox newCheckBox) {
        // Created lazily on the first checkbox; insertion order is the order importBody met the
        // elements.
        if (this.checkboxList == null) {
            this.checkboxList = (new ArrayList());
        }
        this.checkboxList.add(newCheckBox);
    }
    /*-----------------------------------------------------------------------*/

    public void addTextField(LetterTextField newTextField) {
        // Created lazily on the first text field; getTextFieldList returns null before that.
        if (this.textfieldList == null) {
            this.textfieldList = (new ArrayList());
        }
        this.textfieldList.add(newTextField);
    }
    /*-----------------------------------------------------------------------*/

    public void addReplace(LetterReplacement newReplacement) {
        // Created lazily on the first replacement; importBody adds one for every Replace element,
        // whatever its attributes.
        if (this.replaceList == null) {
            this.replaceList = (new ArrayList());
        }
        this.replaceList.add(newReplacement);
    }
    /*-----------------------------------------------------------------------*/


    /**
     * Returns the width value.
     */
    public int getWidth() {
        // Returns -1 if setPageBody has not been called or cleanObject has reset the body.
        return this.width;
    }
    /*-----------------------------------------------------------------------*/


    /**
     * Returns the height value.
     */
    public int getHeight() {
        // Returns -1 if no size has been set or after cleanObject.
        return this.height;
    }
    /*-----------------------------------------------------------------------*/

    /**
     * Returns the X position value.
     */
    public int getX() {
        // Returns -1 if no position has been set or after cleanObject.
        return this.x;
    }
    /*-----------------------------------------------------------------------*/

    /**
     * Returns the Y position value.
     */
    public int getY() {
        // Returns -1 if no position has been set or after cleanObject.
        return this.y;
    }
    /*-----------------------------------------------------------------------*/

    /**
     * Returns the style value.
     */
    public String getStyle() {
        // Empty string unless setStyle was called; importBody never sets it.
        return this.style;
    }
    /*-----------------------------------------------------------------------*/


    /**
     * Returns the list of text items.
     */
    public ArrayList getTextList() {
        // Returns the field itself, not a copy, so changes made through the result change this
        // body; null if no text was added.
        return this.textList;
    }
    /*-----------------------------------------------------------------------*/

    /**
     * Returns the image list.
     */
    public ArrayList getImageList() {
        // Returns the live list, or null when no image was added.
        return this.imageList;
    }
    /*-----------------------------------------------------------------------*/


    /**
     * Returns the checkbox list.
     */
    public ArrayList getCheckBoxList() {
        // Returns the live list, or null when no checkbox was added.
        return this.checkboxList;
    }
    /*-----------------------------------------------------------------------*/

    /**
     * Returns the textfield list.
     */
    public ArrayList getTextFieldList() {
        // Returns the live list, or null when no text field was added.
        return this.textfieldList;
    }
    /*-----------------------------------------------------------------------*/


    /**
     * Returns the replacements list.
     */
    public ArrayList getReplaceList() {
        // Returns the live list, or null when no replacement was added.
        return this.replaceList;
    }
    /*-----------------------------------------------------------------------*/


    /**
     * Imports page body elements from XML nodes.
     *@param inList is a list of page body data
     *@param indexHandle not used
     *@param tmpXref not used
     *@return True if import is successful.
     */
    public boolean importBody(NodeList inList, Node indexHandle, NamedNodeMap tmpXref) throws Exception {
        // Items are appended to whatever the lists already hold, so calling importBody twice
        // without cleanObject in between keeps the items of both calls. A null inList throws
        // NullPointerException when its length is read.
        int counter = 0;
        int listSize = inList.getLength();

        Node miniHandle;
        NamedNodeMap map;
        NamedNodeMap mapSub;
        String tmpValue;

        // Cycle through the list
        while (counter < listSize) {
            // Each entry of inList is taken in index order, so items land in the lists in document
            // order.
            miniHandle = inList.item(counter);

            // Get the handle's map
            map = miniHandle.getAttributes();
            // A node with no attributes (e.g. a whitespace text node between elements) is passed
            // over.
            if (map == null) {
                counter++;
                continue;
            }

            // Get the node name
            tmpValue = miniHandle.getNodeName();


            // Text
            if (tmpValue.equals("Text")) {
                // Element names are compared case-sensitively, so an element named "text" matches
                // none of the five kinds and is passed over. Each name equals at most one literal,
                // so at most one branch runs per node. An attribute that is absent leaves its
                // local null, and that null reaches LetterText.newInstance.
                String tmpPosition = null;
                String tmpLength = null;
                String tmpContent = null;
                String tmpFamily = null;
                String tmpColour = null;
                String tmpSize = null;
                String tmpBold = null;
                String tmpItalic = null;
                String tmpUnderline = null;

                // miniHandle is reused for each attribute lookup, which is why the Font search
                // below fetches the element again from inList instead of using miniHandle.
                miniHandle = map.getNamedItem("Position");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpPosition = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Length");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpLength = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Content");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpContent = miniHandle.getNodeValue();
                }

                // Only the first element child is checked; whitespace or comments before it are
                // passed over, and a Text whose first element is not Font is skipped.
                miniHandle = inList.item(counter).getFirstChild();
                // Stepping over siblings until an element is found means leading whitespace text
                // or comments inside the Text element do not hide the Font child.
                while ((miniHandle != null) && (miniHandle.getNodeType() != Node.ELEMENT_NODE)) {
                    miniHandle = miniHandle.getNextSibling();
                }

                // Text is only added when it has a font specifier
                if ((miniHandle != null) && (miniHandle.getNodeName().equals("Font"))) {
                    // An element node always has an attribute map, so mapSub is not null here even
                    // when Font has no attributes.
                    mapSub = miniHandle.getAttributes();
                    // Font attributes are passed on as raw strings; no parsing of size or colour
                    // happens here.
                    miniHandle = mapSub.getNamedItem("Family");
                    if ((miniHandle != null) && (miniHandle instanceof Node)) {
                        tmpFamily = miniHandle.getNodeValue();
                    }

                    miniHandle = mapSub.getNamedItem("Size");
                    if ((miniHandle != null) && (miniHandle instanceof Node)) {
                        tmpSize = miniHandle.getNodeValue();
                    }

                    miniHandle = mapSub.getNamedItem("Colour");
                    if ((miniHandle != null) && (miniHandle instanceof Node)) {
                        tmpColour = miniHandle.getNodeValue();
                    }

                    miniHandle = mapSub.getNamedItem("Bold");
                    if ((miniHandle != null) && (miniHandle instanceof Node)) {
                        tmpBold = miniHandle.getNodeValue();
                    }

                    miniHandle = mapSub.getNamedItem("Italic");
                    if ((miniHandle != null) && (miniHandle instanceof Node)) {
                        tmpItalic = miniHandle.getNodeValue();
                    }

                    miniHandle = mapSub.getNamedItem("Underline");
                    if ((miniHandle != null) && (miniHandle instanceof Node)) {
                        tmpUnderline = miniHandle.getNodeValue();
                    }

                    mapSub = null;

                    // Add it
                    this.addText(LetterText.newInstance(
                            tmpContent, tmpPosition, tmpLength,
                            tmpFamily, tmpColour, tmpSize, tmpBold, tmpItalic,
                            tmpUnderline));

                    tmpPosition = null;
                    tmpLength = null;
                    tmpContent = null;
                    tmpFamily = null;
                    tmpColour = null;
                    tmpSize = null;
                    tmpBold = null;
                    tmpItalic = null;
                    tmpUnderline = null;
                } // If has font specifier
            }
            /*-----------------------------------------------------------------*/


            // Image
            if (tmpValue.equals("Image")) {
                // Image has no child lookup and is added whichever attributes are present.
                String tmpPosition = null;
                String tmpX = null;
                String tmpY = null;
                String tmpWidth = null;
                String tmpHeight = null;
                String tmpSource = null;

                miniHandle = map.getNamedItem("Position");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpPosition = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("X");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpX = miniHandle.getNodeValue();
                } else {
                    // A missing X becomes the text "NULL" rather than null, while a missing Width,
                    // Height or Img stays null, so LetterImage.newInstance receives two different
                    // kinds of missing value.
                    tmpX = "NULL";
                }

                miniHandle = map.getNamedItem("Y");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpY = miniHandle.getNodeValue();
                } else {
                    // A missing Y is likewise given as the text "NULL".
                    tmpY = "NULL";
                }

                miniHandle = map.getNamedItem("Width");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpWidth = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Height");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpHeight = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Img");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpSource = miniHandle.getNodeValue();
                }

                // Add it
                this.addImage(LetterImage.newInstance(
                        tmpSource, tmpPosition, tmpX, tmpY, tmpWidth, tmpHeight));

                tmpPosition = null;
                tmpX = null;
                tmpY = null;
                tmpWidth = null;
                tmpHeight = null;
                tmpSource = null;
            }
            /*-----------------------------------------------------------------*/

            // Checkboxes
            // e.g. <CheckBox Content="6.1" Position="Before" [Width="100"]
            // [Height = "200"] Checked="Yes" />
            if (tmpValue.equals("CheckBox")) {
                // Unlike Text, a checkbox reads its font attributes straight from its own element
                // rather than from a Font child, and it is always added.
                String tmpPosition = null;
                String tmpContent = null;
                String tmpFamily = null;
                String tmpColour = null;
                String tmpSize = null;
                String tmpBold = null;
                String tmpItalic = null;
                String tmpChecked = null;
                String tmpWidth = null;
                String tmpHeight = null;

                miniHandle = map.getNamedItem("Content");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpContent = miniHandle.getNodeValue();
                }


                miniHandle = map.getNamedItem("Position");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpPosition = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Width");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpWidth = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Height");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpHeight = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Family");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpFamily = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Size");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpSize = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Colour");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpColour = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Bold");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpBold = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Italic");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpItalic = miniHandle.getNodeValue();
                }

                // Checked is passed as raw text, such as "Yes" in the example above; it is not
                // turned into a boolean here.
                miniHandle = map.getNamedItem("Checked");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpChecked = miniHandle.getNodeValue();
                }


                // Add it
                this.addCheckBox(LetterCheckBox.newInstance(tmpContent, tmpPosition,
                                                            tmpWidth, tmpHeight,
                                                            tmpFamily, tmpSize, tmpColour, tmpBold, tmpItalic,
                                                            tmpChecked));

                tmpPosition = null;
                tmpContent = null;
                tmpFamily = null;
                tmpColour = null;
                tmpSize = null;
                tmpBold = null;
                tmpItalic = null;
                tmpChecked = null;
                tmpWidth = null;
                tmpHeight = null;
            }
            /*-----------------------------------------------------------------*/


            // Textfields
            // e.g. <TextField Content="text field content" Field="user" Position="0" [Width="100"]
            // [Height = "200"] />
            if (tmpValue.equals("TextField")) {
                // Reads the same attributes as CheckBox but takes Field in place of Checked.
                // LetterTextField.newInstance receives Content, Field and Position first, then
                // Width, Height and the font attributes.
                String tmpPosition = null;
                String tmpContent = null;
                String tmpFamily = null;
                String tmpColour = null;
                String tmpSize = null;
                String tmpBold = null;
                String tmpItalic = null;
                String tmpField = null;
                String tmpWidth = null;
                String tmpHeight = null;

                miniHandle = map.getNamedItem("Content");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpContent = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Position");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpPosition = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Width");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpWidth = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Height");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpHeight = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Family");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpFamily = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Size");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpSize = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Colour");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpColour = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Bold");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpBold = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Italic");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpItalic = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Field");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    // A missing Field stays null; every absent attribute of a text field reaches
                    // the factory as null.
                    tmpField = miniHandle.getNodeValue();
                }


                // Add it
                this.addTextField(LetterTextField.newInstance(tmpContent, tmpField, tmpPosition,
                                                              tmpWidth, tmpHeight,
                                                              tmpFamily, tmpSize, tmpColour, tmpBold, tmpItalic));
                tmpPosition = null;
                tmpContent = null;
                tmpFamily = null;
                tmpColour = null;
                tmpSize = null;
                tmpBold = null;
                tmpItalic = null;
                tmpField = null;
                tmpWidth = null;
                tmpHeight = null;
            }
            /*-----------------------------------------------------------------*/


            // Replace
            if (tmpValue.equals("Replace")) {
                // The attributes are read in one order but passed to LetterReplacement.newInstance
                // as ID, Position, Length, X, Y, Width, Height, Type, Content, so a new argument
                // must be placed by that call and not by the reading order.
                String tmpID = null;
                String tmpType = null;
                String tmpPosition = null;
                String tmpX = null;
                String tmpY = null;
                String tmpWidth = null;
                String tmpHeight = null;
                String tmpLength = null;
                String tmpContent = null;

                miniHandle = map.getNamedItem("ID");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpID = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Type");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpType = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Position");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpPosition = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("X");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpX = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Y");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpY = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Width");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpWidth = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Height");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpHeight = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Length");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpLength = miniHandle.getNodeValue();
                }

                miniHandle = map.getNamedItem("Content");
                if ((miniHandle != null) && (miniHandle instanceof Node)) {
                    tmpContent = miniHandle.getNodeValue();
                } else {
                    // Only Content gets the text "NULL" when absent; the other missing replacement
                    // attributes stay null.
                    tmpContent = "NULL";
                }

                // Add it
                this.addReplace(LetterReplacement.newInstance(
                        tmpID, tmpPosition, tmpLength, tmpX, tmpY, tmpWidth, tmpHeight,
                        tmpType, tmpContent));

                tmpID = null;
                tmpType = null;
                tmpPosition = null;
                tmpX = null;
                tmpY = null;
                tmpWidth = null;
                tmpHeight = null;
                tmpLength = null;
                tmpContent = null;
            }
            /*-----------------------------------------------------------------*/

            map = null;
            // The attribute-less path increments counter before its continue, so every pass of the
            // loop moves on by exactly one node and the loop ends after listSize passes.
            counter++;
        } // Cycle through list

        inList = null;
        indexHandle = null;
        tmpXref = null;
        miniHandle = null;

        // True is returned even if some Text nodes were skipped for lacking a Font child.
        return (true);
    }
    /*-----------------------------------------------------------------------*/


    public void cleanObject() {
        // The chained assignment gives all four dimensions the same -1 a new instance starts with.
        // The checkbox and text-field lists are not reset here, so their items remain after this
        // call.
        x = y = width = height = -1;

        // clear empties the list object itself before the field is dropped, so a caller that kept
        // the reference from getTextList also sees an empty list.
        if (this.textList != null) {
            this.textList.clear();
        }
        this.textList = null;

        // The image list is emptied first and then dropped, so getImageList returns null until a
        // new image is added.
        if (this.imageList != null) {
            this.imageList.clear();
        }
        this.imageList = null;

        // The replacement list is emptied and dropped in the same way, so addReplace makes a new
        // list next time.
        if (this.replaceList != null) {
            this.replaceList.clear();
        }
        this.replaceList = null;
    }
    /*-----------------------------------------------------------------------*/
}
/*---------------------------------------------------------------------------*/
