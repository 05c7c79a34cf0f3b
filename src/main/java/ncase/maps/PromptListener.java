/*
 * Receives prompt requests; MapsTv forwards its createPrompt and setPrompt calls here.
 */
package ncase.maps;

public interface PromptListener {    
    public void createPrompt(int x1, int x2, int x3, int x4, String str);
    public void setPrompt(String value);
}
