/*
 * Holds the counts of one run: inputs, correct, wrong, unrecognised and new-knowledge answers. All
 * are fixed at construction and have no setters.
 */
package com.jalbevo.dialogueTester;

public class ResultsSummary 
{
    private int numberOfInputs;
    private int correct;
    private int wrong;
    private int unrecognised;
    private int newKnowledge;
    
    /**
     * The values are stored as given; nothing checks that the outcome counts add up to
     * numberOfInputs.
     */
    public ResultsSummary(int numberOfInputs, int correct, int wrong, int unrecognised, int newKnowledge)
    {
        this.numberOfInputs = numberOfInputs;
        this.correct = correct;
        this.wrong = wrong;
        this.unrecognised = unrecognised;
        this.newKnowledge = newKnowledge;
    }
    
    public int getNumberOfInputs() { return numberOfInputs; }
    public int getCorrect() { return correct; }
    public int getWrong() { return this.wrong; }
    public int getUnrecognised() { return this.unrecognised; }
    public int getNewKnowledge() { return this.newKnowledge; }
}
