/*
 * Loads the image files in a directory into one shared static list of maps, then sorts that list
 * by hour offset. Each map gets the same base date and an offset parsed from its file name.
 * getCount and getWetterkarte index that list, so they reflect only the most recent load.
 */
package ch.qnd.Wetterkarten.Wetterkarten;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Wetterkarten {

    private static List<Wetterkarte> allMaps=new ArrayList<Wetterkarte>();

    public static void getImagesFromFilesystem(String dirName, long date){

        File targetDirectory=new File(dirName);

        if (targetDirectory.exists()) {
            File[] files = targetDirectory.listFiles();
            // The old list is cleared only when the directory exists; otherwise the previous maps
            // stay.
            allMaps.clear();
            for (File file : files) {
                //file.getName() -> fileNameWithoutExtension "_PS_Wetterkarte" 0_PS_Wetterkarte.JPG
                String fileNameWithoutExtension = file.getName().substring(0,
                        file.getName().lastIndexOf("."));
                String[] st = fileNameWithoutExtension.split("_");
                Bitmap bitmap= BitmapFactory.decodeFile(file.getAbsolutePath());

                // Names need at least three underscore parts. If the third part is "Wetterkarte",
                // the offset is the first part (0_PS_Wetterkarte gives 0). If the third part
                // contains a dash, the file is skipped. Otherwise the third part is parsed as the
                // offset.
                if(st[2].equals("Wetterkarte")){
                    //analyse
                    allMaps.add(new Wetterkarte(Integer.parseInt(st[0]), date, bitmap));
                }else if (st[2].contains("-")){
                    //forecast: skipped

                }else{
                    //other Analyse
                    allMaps.add(new Wetterkarte(Integer.parseInt(st[2]), date, bitmap));
                }


            }

            //sort the wetterkarten ascending

            Collections.sort(allMaps, new Comparator<Wetterkarte>() {
                @Override
                public int compare(Wetterkarte o1, Wetterkarte o2) {
                    return Integer.compare(o1.getHoursInFuture(), o2.getHoursInFuture());
                }
            });
        }
    }

    public static int getCount() {
        return allMaps.size();
    }

    public static Wetterkarte getWetterkarte(int i) {
        return allMaps.get(i);
    }
}
