/*
 * Holds one test case: the question to send, what the reply is expected to contain and which
 * comparisons apply, plus fields for the received reply, timing and result labels that are set
 * later through the setters. The constructor fixes the input and expectation values; only the
 * received, timing, result and colour fields can change afterwards.
 */
package com.jalbevo.dialogueTester;

public class Question 
{
    private int questionId;
    private String question;  
    private String link;
    private String sessionId;
    private String expectedAnswer;
    
    private String expectedId;
    private String expectedFlowName;
    private String receivedAnswer;
    private String receivedId;
    private String receivedFlowName;
    /**
     * The four comparison flags are boxed Booleans and hold whatever the caller passed, including
     * null.
     */
    private Boolean compareIds;
    private Boolean compareText;
    private Boolean compareFlowName;
    private Boolean ignoreCase;
    private String receivedHyperlink;
    private String expectedHyperlink;
    private String parameters;
    private float timeTaken;
    private String rowResult;
    private String knowledgeColour;
    private String speedColour;
    
    /**
     * The parameter order differs from the field order: sessionId comes before question, and
     * hyperlink is stored as the expected hyperlink. sessionId and question must be non-null,
     * because the check at the end calls isEmpty on both.
     */
    public Question(int questionId, String sessionId, String question, 
            String link, String expectedAnswer, String expectedId, 
            String expectedFlowName, Boolean compareIds, Boolean compareText, 
            Boolean compareFlowName, Boolean ignoreCase, String hyperlink, 
            String parameters)
    {
        this.questionId = questionId;
        this.sessionId = sessionId;
        this.question = question;
        this.link = link; 
        this.expectedAnswer = expectedAnswer;
        this.expectedId = expectedId;
        this.expectedFlowName = expectedFlowName;
        this.compareIds = compareIds;
        this.compareText = compareText;
        this.compareFlowName = compareFlowName;
        this.ignoreCase = ignoreCase;
        this.expectedHyperlink = hyperlink;
        this.parameters = parameters;
        
        // The received strings start empty rather than null. receivedFlowName is not set here, so
        // it stays null until setReceivedFlowName is called.
        this.receivedAnswer = "";
        this.receivedId = "";
        this.receivedHyperlink = "";
        
        this.timeTaken = 0;
        this.rowResult = "";
        this.knowledgeColour = "";
        this.speedColour = "";
        
        // A row that names a session but has no question carries no expectation. For example,
        // session "S1" with question "" ends up with an empty expected answer and id, while the
        // flags and hyperlink keep their passed values.
        if(!sessionId.isEmpty() && question.isEmpty())
        {
            this.expectedAnswer = "";
            this.expectedId = "";
            this.rowResult = "";
        }
    }
    
    public void setReceivedAnswer(String receivedAnswer)
    {
        this.receivedAnswer = receivedAnswer;
    }
    public void setReceivedId(String receivedId)
    {
        this.receivedId = receivedId;
    }
    public void setReceivedFlowName(String receivedFlowName)
    {
        this.receivedFlowName = receivedFlowName;
    }
    public void setReceivedHyperlink(String receivedHyperlink)
    {
        this.receivedHyperlink = receivedHyperlink;
    }
    
    public void setTimeTaken(float timeTaken)
    {
        this.timeTaken = timeTaken;
    }
    
    public void setRowResult(String rowResult)
    {
        this.rowResult = rowResult;
    }
    
    public void setKnowledgeColour(String knowledgeColour)
    {
        this.knowledgeColour = knowledgeColour;
    }
        
    public void setSpeedColour(String speedColour)
    {
        this.speedColour = speedColour;
    }
    
    public int getId() { return this.questionId; }
    public String getSessionId() { return this.sessionId; }
    public String getQuestion() { return this.question; }
    public String getLink() { return this.link; }
    public String getExpectedHyperlink() { return this.expectedHyperlink; }
    public String getExpectedAnswer() { return this.expectedAnswer; }
    public String getExpectedId() { return this.expectedId; }
    public String getExpectedFlowName() { return this.expectedFlowName; }
    public String getReceivedAnswer() { return this.receivedAnswer; }
    public String getReceivedId()  { return this.receivedId; }
    public String getReceivedFlowName() { return this.receivedFlowName; }
    public String getReceivedHyperlink()  { return this.receivedHyperlink; }
    public String getParameters() { return this.parameters; }
    /**
     * These accessors return the stored flags unchanged, so a null flag comes back as null.
     */
    public Boolean compareIds() { return this.compareIds; }
    public Boolean compareText() { return this.compareText; }
    public Boolean compareFlowName() { return this.compareFlowName; }
    public Boolean ignoreCase() { return this.ignoreCase; }
    public float getTimeTaken() { return this.timeTaken; }
    public String getRowResult() { return this.rowResult; }
    public String getKnowledgeColour() { return this.knowledgeColour; }
    public String getSpeedColour() { return this.speedColour; }
    
}
