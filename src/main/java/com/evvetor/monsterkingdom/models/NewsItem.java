/*
 * News feed entry; Model.init parses created_at from the data's GMT timestamp string.
 */
package com.evvetor.monsterkingdom.models;

import java.util.Date;

public class NewsItem extends Model
{

  public int news_type;
  public String subject;
  public String body;
  public int trainer_id;
  public int info_id;
  public int pet_id;
  public int height;
  public Date created_at;
}
