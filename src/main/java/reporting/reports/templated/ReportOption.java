package reporting.reports.templated;

import reporting.swing.multiplechoice.MultipleChoiceOption;

/**
 * Options for templated reports
 */

public class ReportOption
{

    /**
     * Null or empty means the option text has no embedded choices.
     */
    private MultipleChoiceOption[] extraOptions;

    private String name;         // Optional name of the option

    private String optionString; // The string to be added to the report

    /**
     * Constructor
     */
    public ReportOption(String menuName, String string, 
                        MultipleChoiceOption[] extraOptions)
    {
        this.name = menuName;
        this.optionString = string;
        this.extraOptions = extraOptions;
    }

    /**
     * Get the extra options to present
     */
    public MultipleChoiceOption[] getExtraOptions()
    {
        return extraOptions;
    }

    /**
     * Get the name of the option
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the option string to be used when this menu item is selected
     */
    public String getOptionString()
    {
        return optionString;
    }

    /**
     * Change list of extraOptions
     */
    public void setExtraOptions(MultipleChoiceOption[] extraOptions)
    {
        this.extraOptions = extraOptions;
    }

    /**
     * Change name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Change Option String
     */
    public void setOptionString(String newOptionString)
    {
        this.optionString = newOptionString;
    }

    /**
     * Get String representation of this option
     */
    public String toString()
    {
        // This is the text the combo box shows; a null or blank name falls back to the option text
        // itself.
        if(name != null && !name.equals(""))
        {
            return name;
        }
        else
        {
            return optionString;
        }
    }
}
