/*
 * Maps one quiz question between the server's JSON, where its wording arrives under the key text,
 * and the gameQuestions table. Its answers form a foreign collection matched through their
 * question field, loaded eagerly and sorted by their order column.
 */
package com.pelretec.panda.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "gameQuestions")
public class TTGameQuestion extends TTUniqueIdObject {
    @SerializedName("text")
    @DatabaseField(columnName = "questionText")
    public String questionText;
    @DatabaseField(columnName = "order")
    public int order;
    // Loaded with the question, in answer order
    @ForeignCollectionField(eager = true, foreignFieldName = "question", orderColumnName = "order")
    public ForeignCollection<TTGameAnswer> childAnswers;
}
