/*
 * Loads an XML report template file with a validating DOM parser and turns its template elements
 * into report objects. The constructor parses the file with this object as the SAX error handler,
 * whose callbacks set bits in errorLevel. It throws ParseException when a fatal error or an error
 * was recorded. The four list getters lazily build parallel arrays of name, title, modalities and
 * type for templates that have all four. getTemplatedReport walks one named template into a
 * TemplatedReportEntryPanel through parseReportScan, parseReportSection, parseReportSelect and
 * parseReportOption. These walkers read child nodes by position, so each template's parts must
 * appear in the order they check.
 */
package reporting.reports.templated;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import ncase.util.NCaseUI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import reporting.swing.multiplechoice.MultipleChoiceOption;

/** Handles parsing the xml template file **/
public class TemplateParser implements ErrorHandler
{
    /* parser for reading in the template file */
    private DocumentBuilder parser = null; /* XML document parser */

    /**
     * Null when the file could not be read or parsed into a document; getTemplatedReport and
     * generateLists check it before walking.
     */
    private Node root; /* Root of the Document */

    // Error levels
    public static final int FATAL = 1;
    
    public static final int ERROR = 2;
    
    public static final int WARNING = 4;
    
    /**
     * Holds the FATAL, ERROR and WARNING bits seen during parsing. The values are powers of two,
     * so several can be recorded at once.
     */
    private int errorLevel = 0;

    // Keywords
    public static final String EXTRA = "extra";
    
    public static final String EXTRA_OPTIONS = "options";
    
    public static final String NAME = "name";
    
    public static final String FIELD_NAME = "field";
    
    public static final String BASE_TEXT = "baseText";
    
    public static final String OPTION = "option";
    
    public static final String OPTION_STRING = "optionstring";
    
    public static final String SECTION = "section";
    
    public static final String SELECT = "select";
    
    /**
     * Splits the extra options attribute. It is quoted before use because | means alternation in a
     * regex.
     */
    public static final String SEPARATOR = "|";
    
    public static final String TEMPLATE = "template";
    
    public static final String MODALITIES = "modalities";
    
    public static final String STUDY_TYPE = "type";
    
    public static final String TITLE = "title";
    
    public static final String HEADLINE = "headline";

    // Lists of attributes
    private String[] nameList;
    
    private String[] titleList;
    
    private String[] modsList;
    
    private String[] typeList;

    /**
     * Contructor
     */
    public TemplateParser(String path) throws ParseException, IOException
    {
        Document doc = null;

        try
        {
            DocumentBuilderFactory parserFactory;

            parserFactory = DocumentBuilderFactory.newInstance();

            // Ignoring element-content whitespace only takes effect with validation, so the two
            // settings go together. The positional child checks below rely on indentation text
            // between elements being dropped.
            parserFactory.setValidating(true);
            parserFactory.setIgnoringElementContentWhitespace(true);
            // Don't resolve external general entities
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser = parserFactory.newDocumentBuilder();

            // Routes warnings and errors to the three callbacks below, which record them in
            // errorLevel.
            parser.setErrorHandler(this);
        }
        catch(ParserConfigurationException pce)
        {
            throw new ParseException("XML Parser Error: " + pce.getMessage(), 0);
        }
        catch(FactoryConfigurationError fce)
        {
            throw new ParseException("XML Parser Error: " + fce.getMessage(), 0);
        }

        try
        {
            // Parse failures are not acted on here: the handler callbacks record them, and the bit
            // checks below decide whether to throw.
            doc = parser.parse(path);
        }
        catch(SAXException se)
        {
            // Do nothing
        }
        catch(IOException ioe)
        {
            // A missing or unreadable file is only traced. doc stays null, so the object is still
            // built, with a null root, and all its lists come back empty.
            NCaseUI.trace(getClass().getName(),
                          "Template file not found : " + path,
                          3);
        }

        // Warnings alone never block loading. For example, errorLevel 6 (error plus warning) fails
        // the ERROR check, while 4 passes both checks.
        if((errorLevel & FATAL) == FATAL)
        {
            throw new ParseException(
                "Fatal XML Error!"
                    + " The report could not be generated from specified template file.",
                0);
        }

        if((errorLevel & ERROR) == ERROR)
        {
            throw new ParseException("XML Error!"
                + " The report could not be generated from specified template file.",
                0);
        }

        // Get root of document
        if(null != doc)
            root = doc.getDocumentElement();
    }

    /**
     * Log warnings; they don't stop the template from loading
     */
    public void warning(SAXParseException spe) throws SAXException
    {

        NCaseUI.trace(getClass().getName(),
                      "Caught XML warning: " + spe.getMessage(),
                      3);

        // Returns normally, so parsing continues after a warning.
        errorLevel = errorLevel | WARNING;
    }

    /**
     * Refuse to load and alert user to errors
     */
    public void error(SAXParseException spe) throws SAXException
    {

        NCaseUI.trace(getClass().getName(),
                      "Caught XML error: " + spe.getMessage(),
                      3);

        errorLevel = errorLevel | ERROR;
    }

    /**
     * Log fatal errors; the template is refused
     */
    public void fatalError(SAXParseException spe) throws SAXException
    {

        NCaseUI.trace(getClass().getName(),
                      "Caught Fatal XML error: " + spe.getMessage(),
                      3);

        // Whether or not parsing goes on after this, the FATAL bit makes the constructor throw.
        errorLevel = errorLevel | FATAL;
    }

    /**
     * Obtain a report scan from the parser
     */
    public TemplatedReportEntryPanel getTemplatedReport(String reportName)
    {
        TemplatedReportEntryPanel scan = null;

        // Check the root is not null which means there was a parsing error
        if(null == root)
        {
            return null;
        }

        // Only template children are cast to elements, so comments and other nodes are skipped.
        Node child = root.getFirstChild();

        while(null != child)
        {
            // Returns the first template whose name attribute equals reportName. A missing
            // attribute reads as an empty string, so it never matches a non-empty name.
            if(child.getNodeName().equals(TEMPLATE))
            {
                String nameAttribute = ((Element) child).getAttribute(NAME);

                if(reportName.equals(nameAttribute))
                {
                    return parseReportScan(child);
                }
            }

            child = child.getNextSibling();
        }

        // Still null here when no template has that name.
        return scan;
    }

    /**
     * get a list of names
     */
    public String[] getReportNamesList()
    {
        // All four getters share generateLists, so the first call to any of them fills every list,
        // and later calls reuse the stored arrays.
        if(null == nameList)
            generateLists();
        return nameList;
    }

    /**
     * get a list of titles
     */
    public String[] getReportTitlesList()
    {
        if(null == titleList)
            generateLists();
        return titleList;
    }

    /**
     * get a list of  modalities
     */
    public String[] getReportModalitiesList()
    {
        if(null == modsList)
            generateLists();
        return modsList;
    }

    /**
     * get a list of study types
     */
    public String[] getReportTypesList()
    {
        if(null == typeList)
            generateLists();
        return typeList;
    }

    private void generateLists()
    {
        /* If there is no xml file empty the lists and return */
        if(null == root)
        {
            // Empty arrays rather than null keep callers' length loops working and stop later
            // getters from retrying.
            nameList = new String[0];
            titleList = new String[0];
            modsList = new String[0];
            typeList = new String[0];
            return;
        }

        if(null == nameList)
        {
            ArrayList names = new ArrayList();
            ArrayList titles = new ArrayList();
            ArrayList mods = new ArrayList();
            ArrayList stype = new ArrayList();

            NodeList children = root.getChildNodes();
            Node child = null;
            Node title = null;

            for(int i = 0; i < children.getLength(); i++)
            {
                child = children.item(i);
                // The title must be the template's very first child node. A template starting with
                // anything else, such as a comment, is left out of every list.
                title = child.getFirstChild();
                if(   null != children.item(i) 
                   && children.item(i).getNodeName().equals(TEMPLATE)
                   && null != title 
                   && title.getNodeName().equals(TITLE))
                {
                    // Extract the attributes
                    String sname = ((Element)children.item(i))
                                           .getAttribute(NAME);
                    // An empty title element gives an empty string, which the emptiness check
                    // below then rejects.
                    String stitle = title.hasChildNodes()
                                    ? title.getFirstChild().getNodeValue() : "";
                    String sMods = ((Element)children.item(i))
                                           .getAttribute(MODALITIES);
                    String stypes = ((Element)children.item(i))
                                           .getAttribute(STUDY_TYPE);

                    if(   null != sname 
                       && null != stitle
                       && null != sMods
                       && null != stypes)
                    {
                        // Trim the strings
                        sname = sname.trim();
                        stitle = stitle.trim();
                        sMods = sMods.trim();
                        stypes = stypes.trim();

                        // Check if the strings are empty
                        if(   !sname.equals("")
                           && !stitle.equals("")
                           && !sMods.equals("") 
                           && !stypes.equals(""))
                        {
                            // Reaching here needs non-empty trimmed name, title, modalities and
                            // type. Adding to all four lists together keeps index i of each
                            // describing the same template, which the stub's getReportList and
                            // getReportTitle rely on.
                            names.add(sname);
                            titles.add(stitle);
                            mods.add(sMods);
                            stype.add(stypes);
                        }
                    }
                }
            }

            // Change to arrays
            nameList = (String[]) names.toArray(new String[0]);
            titleList = (String[]) titles.toArray(new String[0]);
            modsList = (String[]) mods.toArray(new String[0]);
            typeList = (String[]) stype.toArray(new String[0]);
        }
    }

    /**
     * parse a particular report type
     */
    private TemplatedReportEntryPanel parseReportScan(Node child)
    {
        String title = null;
        String headline = null;
        ArrayList sections = new ArrayList();
        Node xmlNode = null;

        if(null != child && child.getNodeName().equals(TEMPLATE))
        {
            // Check Node for title
            xmlNode = child.getFirstChild();
            // Expected order is title, then an optional headline, then sections. The title is
            // required: a template without one yields null instead of a panel.
            if(null != xmlNode && xmlNode.getNodeName().equals(TITLE))
            {
                title = xmlNode.getFirstChild().getNodeValue();
                title = title.trim();
            }

            // check for headline
            xmlNode = xmlNode.getNextSibling();
            if(null != xmlNode && xmlNode.getNodeName().equals(HEADLINE))
            {
                // An empty headline element gives an empty string; with no headline element at
                // all, headline stays null.
                if(xmlNode.hasChildNodes())
                {
                    headline = xmlNode.getFirstChild().getNodeValue();
                    headline = headline.trim();
                }
                else
                {
                    headline = "";
                }
            }

            // Parse for sections
            xmlNode = xmlNode.getNextSibling();
            // Only the node reached here is tested for being a section. After that, every later
            // sibling is offered to parseReportSection, which returns null for non-section nodes,
            // so those are dropped.
            if(null != xmlNode && xmlNode.getNodeName().equals(SECTION))
            {
                TemplatedReportSection nextSec;
                while(null != xmlNode)
                {
                    nextSec = parseReportSection(xmlNode);
                    if(null != nextSec)
                        sections.add(nextSec);
                    xmlNode = xmlNode.getNextSibling();

                }
            }
        }

        // Create the scan and add the sections
        if(null != title)
        {
            TemplatedReportEntryPanel scan = 
                new TemplatedReportEntryPanel(title, headline);
            // Sections are added in document order.
            for(int i = 0; i < sections.size(); i++)
            {
                scan.add((TemplatedReportSection) sections.get(i));
            }

            return scan;
        }
        else
        {
            return null;
        }
    }

    private TemplatedReportSection parseReportSection(Node child)
    {
        String name = null;
        String baseText = null;
        ReportSelect select = null;
        Node xmlNode;

        if(null != child && child.getNodeName().equals(SECTION))
        {
            xmlNode = child.getFirstChild();
            // name, baseText and select are each optional but must appear in that order. When one
            // is missing, the next check sees the same node.
            if(null != xmlNode && xmlNode.getNodeName().equals(NAME))
            {
                name = xmlNode.getFirstChild().getNodeValue();
                name = name.trim();
                xmlNode = xmlNode.getNextSibling();
            }

            if(null != xmlNode && xmlNode.getNodeName().equals(BASE_TEXT))
            {
                // An empty baseText element leaves baseText null, the same as having no element.
                if(xmlNode.hasChildNodes())
                {
                    baseText = xmlNode.getFirstChild().getNodeValue();
                    baseText = baseText.trim();
                }
                xmlNode = xmlNode.getNextSibling();
            }

            if(null != xmlNode && xmlNode.getNodeName().equals(SELECT))
            {
                // A select with no usable options gives null here; the section is still kept if it
                // has a name.
                select = parseReportSelect(xmlNode);
            }
        }

        /**
         * Returns null if no nodes are found. The check is not made
         * for BASE_TEXT since it is possible for the section to have
         * no default text.
         */
        final String empty = "[0x0009][0x5050]";
        
        // For example, a section with only baseText returns null, while one with only a name is
        // kept with a null select.
        if(   (null == name) 
            & (null == select))
        {
            return null;
        }

        return new TemplatedReportSection(name, baseText, select);

    }

    private String cleanReportOptionString(Node check)
    {
        StringBuffer buff = new StringBuffer();
        Node xmlNode;

        // Joins only direct text children and drops extra elements, so "Size is <extra/> cm"
        // becomes "Size is  cm". Positions from parseReportOptionStringOptions index into this
        // joined string.
        xmlNode = check.getFirstChild();
        while(null != xmlNode)
        {
            if(xmlNode.getNodeType() == Node.TEXT_NODE)
            {
                buff.append(xmlNode.getNodeValue());
            }
            xmlNode = xmlNode.getNextSibling();
        }

        return new String(buff);
    }

    private String[] parseExtraOptions(Node child)
    {
        String[] extraOptions = null;

        if(   null != child 
           && child.getNodeName().equals(EXTRA))
        {
            // A missing options attribute reads as an empty string, which splits into one empty
            // choice; "small|large" splits into two.
            extraOptions = ((Element) child).getAttribute(EXTRA_OPTIONS).split(Pattern.quote(SEPARATOR));
        }

        return extraOptions;
    }

    private ReportOption parseReportOption(Node child)
    {
        String name = null;
        String optionString = null;
        MultipleChoiceOption[] multi = null;
        Node xmlNode = null;

        if(null != child && child.getNodeName().equals(OPTION))
        {
            xmlNode = child.getFirstChild();
            // An option without a name element keeps name null, and ReportOption.toString then
            // falls back to the option string for display.
            if(null != xmlNode && xmlNode.getNodeName().equals(NAME))
            {
                if(xmlNode.hasChildNodes())
                {
                    name = xmlNode.getFirstChild().getNodeValue();
                    name = name.trim();
                }
                else
                {
                    name = "";
                }
                xmlNode = xmlNode.getNextSibling();
            }

            if(null != xmlNode && xmlNode.getNodeName().equals(OPTION_STRING))
            {
                if(xmlNode.hasChildNodes())
                {
                    optionString = cleanReportOptionString(xmlNode);
                    multi = parseReportOptionStringOptions(xmlNode);
                }
                else
                {
                    optionString = "";
                }
            }
        }

        // Check for errors
        if(null != optionString)
        {
            // Only the optionstring element is required; without it the option is dropped.
            return new ReportOption(name, optionString, multi);
        }

        return null;
    }

    private ReportOption[] parseReportOptions(Node child)
    {
        ReportOption[] options = null;
        Node xmlNode = null;
        ArrayList optionList = new ArrayList();

        if(null != child && child.getNodeName().equals(OPTION))
        {
            ReportOption nextOption;

            // Starts at the first option and walks all later siblings. Non-option nodes make
            // parseReportOption return null and are skipped.
            xmlNode = child;
            while(null != xmlNode)
            {
                nextOption = parseReportOption(xmlNode);

                if(null != nextOption)
                    optionList.add(nextOption);

                xmlNode = xmlNode.getNextSibling();
            }
        }

        // Returns null rather than an empty array when nothing parsed, which makes
        // parseReportSelect return no select.
        if(optionList.size() > 0)
        {
            return (ReportOption[]) optionList.toArray(new ReportOption[0]);
        }

        return options;
    }

    private MultipleChoiceOption[] parseReportOptionStringOptions(Node child)
    {
        Node xmlNode;
        ArrayList extras = new ArrayList();
        int position = 0;
        MultipleChoiceOption extra = null;

        xmlNode = child.getFirstChild();
        while(null != xmlNode)
        {
            if(xmlNode.getNodeType() == Node.TEXT_NODE)
            {
                String sub = xmlNode.getNodeValue();
                // position counts the text characters seen so far, so for "Size is <extra
                // options="small|large"/> cm" the extra gets position 8. Other non-text nodes add
                // nothing, matching cleanReportOptionString.
                position += sub.length();
            }
            else
            {
                if(xmlNode.getNodeName().equals(EXTRA))
                {
                    // Parse the choices
                    String[] choices = parseExtraOptions(xmlNode);
                    
                    // build the new option
                    extra = new MultipleChoiceOption(choices, position);
                    extras.add(extra);
                }
            }
            xmlNode = xmlNode.getNextSibling();
        }

        return (MultipleChoiceOption[]) extras
                   .toArray(new MultipleChoiceOption[0]);
    }

    private ReportSelect parseReportSelect(Node child)
    {
        Node xmlNode = null;
        ReportOption[] options = null;

        if(null != child && child.getNodeName().equals(SELECT))
        {
            // The options must start at the select's first child; a select whose first child is
            // anything else yields no ReportSelect.
            xmlNode = child.getFirstChild();
            if(null != xmlNode && xmlNode.getNodeName().equals(OPTION))
            {
                options = parseReportOptions(xmlNode);
            }
        }

        if(null != options)
        {
            return new ReportSelect(options);
        }

        return null;
    }
}
