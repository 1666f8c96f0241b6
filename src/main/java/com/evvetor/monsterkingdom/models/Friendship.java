/*
 * Follower-to-trainer link kept in the runtime model cache. getByTrainerIds scans the cached
 * friendships for an exact id pair and returns null if none matches.
 */
package com.evvetor.monsterkingdom.models;

import java.util.List;

public class Friendship extends Model
{

  public int follower_id;
  public int trainer_id;
  /**
   * Not filled by Model.init, which skips Model-typed fields.
   */
  public Trainer trainer;

  public static Friendship getByTrainerIds(int follower_id, int trainer_id)
  {

    List<Friendship> friendships = Model.getCachedModels(Friendship.class);
    for (Friendship friendship : friendships) {

      if (friendship.follower_id == follower_id && friendship.trainer_id == trainer_id) {

        return friendship;
      }
    }
    return null;
  }
}
