/*
 * Message with a string zze, a nested zzac, a list zzf and two ints; only setting zzg marks a bit
 * (1) in zza. Its getters fill gaps with defaults: zzc returns zzac.zzd() when zzg is unset, and
 * zzk maps zzh through zzah.zzb, replacing 0 with 1. zzd returns a builder started from the
 * default instance zzj.
 */
package com.google.android.libraries.play.games.internal;

import java.util.List;

public final class zzz extends zznz implements zzpm {
   String zze;
   zzac zzg;
   zzol zzf;
   int zza;
   int zzh;
   int zzi;
   static final zzz zzj = new zzz();

   @Override
   protected final Object zzn(int method, Object argument, Object extra) {
      switch (method) {
         case 1:
            // Case 1 returns a fixed 1 instead of a stored byte.
            return (byte) 1;
         case 3:
            Object[] objects = {"", "", "", zzo.class, "", "", ""};
            return zzF(zzj, "", objects);
         case 4:
            return new zzz();
         case 5:
            return new zzy(null);
         case 6:
            return zzj;
         default:
            return null;
      }
   }

   private zzz() {
      this.zze = "";
      this.zzf = zzM();
   }

   static void access$30200(zzz message, String value) {
      // Null is rejected; unlike zzg, the string and the ints record no bit in zza.
      value.getClass();
      message.zze = value;
   }

   static void access$30300(zzz message, zzo value) {
      // Null values are rejected before the list is touched, so a failed add leaves zzf unchanged.
      value.getClass();
      zzol list = message.zzf;
      // copy the shared list before the first modification
      if (!list.zza()) {
         message.zzf = zznz.zzN(list);
      }

      message.zzf.add(value);
   }

   static void access$30400(zzz message, zzac value) {
      value.getClass();
      message.zzg = value;
      message.zza |= 1;
   }

   static void access$30700(zzz message, int value) {
      message.zzi = value;
   }

   public final String zza() {
      return this.zze;
   }

   public final List zzb() {
      return this.zzf;
   }

   public final zzac zzc() {
      return this.zzg == null ? zzac.zzd() : this.zzg;
   }

   public final int zzk() {
      // For example, if zzah.zzb(zzh) gives 0 the result is 1, while any other result, say 3, is
      // returned unchanged.
      int value = zzah.zzb(this.zzh);
      if (value != 0) {
         return value;
      }

      return 1;
   }

   static {
      zznz.zzE(zzz.class, zzj);
   }

   public static zzy zzd() {
      return (zzy) zzj.zzz();
   }
}
