package com.pelretec.panda;

/**
 * The texts and image of the one-screen instruction.
 */
public class SingleScreenInstructionModel extends PandaScreenModel {
    public String instructionTitle;
    public String instructionDescription;
    public String instructionImageFilename;
    public String instructionButtonText;
}
