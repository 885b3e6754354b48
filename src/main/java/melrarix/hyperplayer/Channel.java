package melrarix.hyperplayer;

/**
 * A row of the channel lists: index in MainActivity.m_channels, name and favourite mark.
 */
public class Channel
{
    private int id;
    private String name;
    private boolean markFlag;
    
    public int getId()
    {
        return id;
    }
    
    public void setId(int id)
    {
        this.id = id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public boolean isMarkFlag()
    {
        return markFlag;
    }
    
    public void setMarkFlag(boolean markFlag)
    {
        this.markFlag = markFlag;
    }
}
