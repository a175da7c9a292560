/*
 * Builder for zzz: each setter calls zzk() and then writes into the zzz held in zza through zzz's
 * static access methods, returning itself so calls can chain. Both constructors start from zzz's
 * default instance zzj.
 */
package com.google.android.libraries.play.games.internal;

public final class zzy extends zznt implements zzpm {
   public final zzy zza(String value) {
      this.zzk();
      zzz.access$30200((zzz) this.zza, value);
      return this;
   }

   public final zzy zzb(zzo value) {
      this.zzk();
      zzz.access$30300((zzz) this.zza, value);
      return this;
   }

   public final zzy zzc(zzac value) {
      this.zzk();
      zzz.access$30400((zzz) this.zza, value);
      return this;
   }

   /**
    * zzd writes zzh directly, because zzz has no access method for that field.
    */
   public final zzy zzd(int value) {
      this.zzk();
      ((zzz) this.zza).zzh = value;
      return this;
   }

   public final zzy zze(int value) {
      this.zzk();
      zzz.access$30700((zzz) this.zza, value);
      return this;
   }

   private zzy() {
      super(zzz.zzj);
   }

   zzy(zzx marker) {
      super(zzz.zzj);
   }
}
